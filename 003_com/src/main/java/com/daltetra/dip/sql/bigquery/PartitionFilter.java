/*
 * Describes one partition to target, with a type of either value or time, a name, a value and a
 * where clause. All four are required, and the table decorator is derived from the value according
 * to the type.
 */
package com.daltetra.dip.sql.bigquery;

import org.apache.commons.lang.StringUtils;

public record PartitionFilter(String type, String name, String value, String whereClause) {

  /**
   * Blank checks run before the type check, so a blank type reports the generic message rather
   * than the unsupported-type one.
   */
  public PartitionFilter(String type, String name, String value, String whereClause) {
      if (StringUtils.isBlank(type) || StringUtils.isBlank(name) || StringUtils.isBlank(value) || StringUtils.isBlank(whereClause)) {
        throw new IllegalArgumentException("PartitionFilter parameters cannot be null or empty");
      }

      if (!type.equals("value") && !type.equals("time")) {
        throw new IllegalArgumentException("Unsupported PartitionFilter partition type: " + type);
       }

      this.type = type;
      this.name = name;
      this.value = value;
      this.whereClause = whereClause;
    }

    /**
     * @return the decorator
     */
    public String getDecorator() {
      String decorator;
      if ("time".equals(type)) {
        // Dashes are stripped for time partitions, so a value of 1-2-3 gives the decorator 123.
        decorator = value.replace("-", "");
      } else {
        decorator = value;
      }
      return decorator;
    }

    public String getWhereClause() {
      return whereClause;
    }
  }
