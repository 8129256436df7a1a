/*
 * Stores doubles in a primitive Trove list, with one sentinel value, no_entry_value, marking a
 * missing entry, so nullable numbers are kept without boxing. addNullable writes either the
 * sentinel or the real value and keeps min and max over the real values. getNullable turns the
 * sentinel back into null, and countNonNull counts every entry that is not the sentinel.
 */
package com.daltetra.dip.pivot.backend.sql.utils;

import gnu.trove.list.array.TDoubleArrayList;

import java.util.Random;

public class NullableDoubleArrayList extends TDoubleArrayList{

  private static final long serialVersionUID = 1984745396657056682L;
  /**
   * Running bounds over the non-null values passed to addNullable only. They start inverted so the
   * first real value replaces both.
   */
  public double max = -Double.MAX_VALUE;
  public double min = Double.MAX_VALUE;

  public NullableDoubleArrayList() {
      super();
      // Double.MIN_VALUE is the smallest positive double, and it is the first marker for missing
      // entries.
      this.no_entry_value = Double.MIN_VALUE;
  }

  public NullableDoubleArrayList(NullableDoubleArrayList copyFrom) {
      super(copyFrom);
      // The sentinel and the bounds are copied with the data so that copied missing markers still
      // read back as null.
      this.no_entry_value = copyFrom.no_entry_value;
      this.max = copyFrom.max;
      this.min = copyFrom.min;
  }

  private final Random rd = new Random();

  public void addNullable(Double val) {
      if(val == null) {
          // Adds a missing value
          this.add(this.no_entry_value);
      } else if(val != this.no_entry_value) {
          this.add(val);
          this.max = Math.max(val, this.max);
          this.min = Math.min(val, this.min);
      } else {
      // If the value is the no entry value, change the value to a random double (the value is not in the data). Set this value to all missing values and set the new no_entry_value.
          boolean isValid = false;
          double newNoEntryValue = this.no_entry_value;
          while (!isValid) {
              newNoEntryValue = rd.nextDouble();
              isValid = true;
              for (int i = 0; i < this.size(); i++) {
                  if (this.get(i) == newNoEntryValue) {
                      isValid = false;
                      break;
                  }
              }
          }
          for (int i = 0; i < this.size(); i++) {
              if (this.get(i) == this.no_entry_value) {
                  this.set(i, newNoEntryValue);
              }
          }
          this.no_entry_value = newNoEntryValue;
          this.add(val);
          this.max = Math.max(val, this.max);
          this.min = Math.min(val, this.min);
      }
  }

  public Double getNullable(int idx) {
      double v = this.get(idx);
      if(v == this.no_entry_value) {
          return null;
      } else {
          return v;
      }
  }

  public int countNonNull() {
      int n = 0;
      // Reads the backing array directly, up to _pos, the list size.
      for(int i=0;i<_pos;i++) {
          if(_data[i] != no_entry_value) n++;
      }

      return n;
  }


  @Override
  public NullableDoubleArrayList clone() {
      return new NullableDoubleArrayList(this);
  }
}
