/*
 * Builds Lucene text fields that index tokens with document, frequency and position data and keep
 * term vectors with positions and character offsets. Each field picks one of two shared, frozen
 * FieldType instances, depending on whether the raw value must also be stored.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.document.Field;
import com.daltetra.dss.shadelib.org.apache.lucene.document.FieldType;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexOptions;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexableFieldType;

/** Indexed, tokenized field, with term vectors indexed. Stores char offsets and positions.
 **/
public class TextTermVectorField extends Field {

  public static final FieldType TYPE_NOT_STORED = new FieldType();

  public static final FieldType TYPE_STORED = new FieldType();

  static {
    TYPE_NOT_STORED.setStoreTermVectors(true);
    TYPE_NOT_STORED.setStoreTermVectorPositions(true);
    TYPE_NOT_STORED.setStoreTermVectorOffsets(true);
    TYPE_NOT_STORED.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
    TYPE_NOT_STORED.setTokenized(true);
    // Freezing makes the shared type unmodifiable, so every field later built from it keeps
    // exactly these settings.
    TYPE_NOT_STORED.freeze();
    TYPE_STORED.setStoreTermVectors(true);
    TYPE_STORED.setStoreTermVectorPositions(true);
    TYPE_STORED.setStoreTermVectorOffsets(true);
    TYPE_STORED.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
    TYPE_STORED.setTokenized(true);
    // This one setting is the only difference between the two types.
    TYPE_STORED.setStored(true);
    TYPE_STORED.freeze();
  }
  
  public TextTermVectorField(String name, String value, Store stored) {
    // Any Store value other than YES selects the unstored type, so the value stays searchable and
    // in term vectors but cannot be read back from the document.
    super(name, value, stored == Store.YES ? (IndexableFieldType) TYPE_STORED : (IndexableFieldType) TYPE_NOT_STORED);
  }
}
