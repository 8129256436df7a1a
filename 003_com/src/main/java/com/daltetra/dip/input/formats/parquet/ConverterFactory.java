/*
 * Builds Parquet converters that feed decoded values into a ParentValueContainer. Each converter
 * is chosen from the Parquet type and, when one is given, the target DSS schema column.
 * createConverter is the recursive entry: primitives go to createPrimitiveConverter, LIST groups
 * to the Hive- or Pig-style array converter depending on the flavor, MAP groups to MapConverter
 * and other groups to ObjectConverter, each of which receives this factory so it can build its
 * children. Primitives are handled by physical type, then by logical annotation: DECIMAL becomes a
 * double, timestamps go through HiveDateConverter, UTF-8 or Hive-like binary becomes text and
 * other bytes become Base64. The flavor and null-field flag are fixed at construction.
 */
package com.daltetra.dip.input.formats.parquet;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Set;

import org.apache.parquet.io.api.Binary;
import org.apache.parquet.io.api.Converter;
import org.apache.parquet.io.api.PrimitiveConverter;
import org.apache.parquet.schema.GroupType;
import org.apache.parquet.schema.OriginalType;
import org.apache.parquet.schema.PrimitiveType;
import org.apache.parquet.schema.Type;

class ConverterFactory {
    
    // Set of flavors that represent arrays as a 3-levels group : the original array, a dummy intermediary wrapper level that represents the array as a list of objects and the elements of the original array
    private Set<ParquetFormatConfig.Flavor> hiveLikeFlavors = Sets.newHashSet(ParquetFormatConfig.Flavor.HIVE, ParquetFormatConfig.Flavor.SPARK);
    
    private final ParquetFormatConfig.Flavor flavor;
    /**
     * Only stored here and exposed through getRepresentsNullFields to code holding this factory.
     */
    private final boolean representsNullFields;

    public ConverterFactory(ParquetFormatConfig.Flavor flavor, boolean representsNullFields) {
        this.flavor = flavor;
        this.representsNullFields = representsNullFields;
    }
    
    public boolean getRepresentsNullFields() {
        return representsNullFields;
    }

    public Converter createConverter(final Type parquetType, final SchemaColumn sc, final ParentValueContainer parent) {

        // A null column means no target schema, so dssType and every child description passed on
        // below are null and choices rest on the Parquet type alone.
        final com.daltetra.dip.datasets.Type dssType = sc != null ? sc.getType() : null;
        
        if (parquetType.isPrimitive()) {
            return createPrimitiveConverter(parquetType, parent, dssType);
        } else {
            GroupType groupType = parquetType.asGroupType();
            // Only the LIST and MAP annotations select special converters; any other group,
            // annotated or not, is read as an object.
            if (groupType.getOriginalType() == OriginalType.LIST) {
                if (hiveLikeFlavors.contains(flavor)) {
                    return new HiveArrayConverter(this, groupType, sc != null ? sc.arrayContent : null, parent);
                } else {
                    return new PigArrayConverter(this, groupType, sc != null ? sc.arrayContent : null, parent);
                }
            } else if (groupType.getOriginalType() == OriginalType.MAP) {
                return new MapConverter(this, groupType, sc != null ? sc.mapKeys : null, sc != null ? sc.mapValues : null, parent);
            } else {
                return new ObjectConverter(this, groupType, sc != null ? sc.objectFields : null, parent);
            }
        }
    }

    private PrimitiveConverter createPrimitiveConverter(final Type parquetType, final ParentValueContainer parent,
            final com.daltetra.dip.datasets.Type dssType) {
        PrimitiveType pt = parquetType.asPrimitiveType();

        org.apache.parquet.schema.PrimitiveType.PrimitiveTypeName ptn = pt.getPrimitiveTypeName();
        // An empty string stands for "no annotation", which keeps the timestamp lookup below from
        // ever seeing null.
        String originalTypeStr = pt.getOriginalType() != null ? pt.getOriginalType().toString() : "";

        // switch on the baseType
        switch (ptn) {
        case INT96:
            // INT96 is always read as a Hive-encoded timestamp, whatever the target column type.
            return new HiveDateConverter(parent, true, false);

        case BOOLEAN: {
            return new PrimitiveConverter() {
                @Override
                public final void addBoolean(boolean value) {
                    parent.addBoolean(value);
                }
            };
        }

        case DOUBLE: {
            return new PrimitiveConverter() {
                @Override
                public final void addDouble(double value) {
                    parent.addDouble(value);
                }
            };
        }

        case FLOAT: {
            return new PrimitiveConverter() {
                @Override
                public final void addFloat(float value) {
                    parent.addFloat(value);
                }
            };
        }

        case INT32: {
            return createPrimitiveInt32Converter(parent, dssType, pt);
        }

        case INT64: {
            return createPrimitiveInt64Converter(parent, dssType, pt, originalTypeStr);
        }
        case BINARY: {
            return createPrimitiveBinaryConverter(parent, pt);
        }
        case FIXED_LEN_BYTE_ARRAY: {
            // Decimal bytes are read by BigInteger as big-endian two's complement; for example the
            // bytes 0x04 0xD2 with scale 2 give unscaled 1234 and the double 12.34.
            if (pt.getOriginalType() == OriginalType.DECIMAL && pt.getDecimalMetadata() != null) {
                final int scale = pt.getDecimalMetadata().getScale();
                return new PrimitiveConverter() {
                    @Override
                    public final void addBinary(Binary value) {
                        BigDecimal bd = new BigDecimal(new BigInteger(value.getBytes()), scale);
                        parent.addDouble(bd.doubleValue());
                    }
                };
            } else
                return new PrimitiveConverter() {
                    @Override
                    public void addBinary(Binary value) {
                        String b64 = BaseEncoding.base64().encode(value.getBytes());
                        parent.addString(b64);
                    }
                };
        }
        default:
            // Any physical type not handled above fails with NotImplementedException.
            throw new NotImplementedException("DSS doesn't support Parquet/" + ptn);

        }
    }

    private static PrimitiveConverter createPrimitiveInt64Converter(final ParentValueContainer parent,
            final com.daltetra.dip.datasets.Type dssType, PrimitiveType pt, String originalTypeStr) {
        // For example a stored 12345 with scale 3 becomes 12.345; large unscaled values can lose
        // precision once converted to double.
        if (pt.getOriginalType() == OriginalType.DECIMAL && pt.getDecimalMetadata() != null) {
            final int scale = pt.getDecimalMetadata().getScale();
            return new PrimitiveConverter() {
                @Override
                public final void addLong(long value) {
                    BigDecimal bd = new BigDecimal(BigInteger.valueOf(value), scale);
                    parent.addDouble(bd.doubleValue());
                }
            };
        } else {
            // The timestamp path needs both a timestamp annotation name from
            // ParquetSchemaConverter and a target that is absent, DATE or DATETIMENOTZ; a BIGINT
            // target, for instance, keeps the raw long.
            if (ParquetSchemaConverter.TIMESTAMP_ORIGINAL_TYPES.contains(originalTypeStr)
                    && (dssType == null || dssType == com.daltetra.dip.datasets.Type.DATE
                            || dssType == com.daltetra.dip.datasets.Type.DATETIMENOTZ)) {
                // Only the TIMESTAMP_MICROS name is scaled down by 1000; every other timestamp
                // name is taken as milliseconds.
                boolean isMicros = originalTypeStr.equals("TIMESTAMP_MICROS");
                // DATETIMENOTZ gets false here, so HiveDateConverter writes the zone-less form for
                // it.
                boolean toDSSDate = dssType == null || dssType == com.daltetra.dip.datasets.Type.DATE;
                return new HiveDateConverter(parent, toDSSDate, isMicros);
            } else {
                return new PrimitiveConverter() {
                    @Override
                    public final void addLong(long value) {
                        parent.addLong(value);
                    }
                };
            }
        }
    }

    private static PrimitiveConverter createPrimitiveInt32Converter(final ParentValueContainer parent,
            final com.daltetra.dip.datasets.Type dssType, PrimitiveType pt) {
        // For example a stored 250 with scale 2 becomes 2.5.
        if (pt.getOriginalType() == OriginalType.DECIMAL && pt.getDecimalMetadata() != null) {
            final int scale = pt.getDecimalMetadata().getScale();
            return new PrimitiveConverter() {
                @Override
                public final void addInt(int value) {
                    BigDecimal bd = new BigDecimal(BigInteger.valueOf(value), scale);
                    parent.addDouble(bd.doubleValue());
                }
            };
        }
        else if (pt.getOriginalType() == OriginalType.DATE) {
            // A DATE target turns days since the epoch into a full ISO timestamp at midnight UTC.
            if (dssType == com.daltetra.dip.datasets.Type.DATE) {
                return new HiveDateConverter(parent, true, false);
            }
            else if (dssType != null && dssType.isInteger()) {
                // Keep it as an integer if the user has said so
                return new PrimitiveConverter() {
                    @Override
                    public final void addInt(int value) {
                        parent.addInteger(value);
                    }
                };
            }
            else {
                // With no target, or a non-integer target other than DATE, the date-only converter
                // is used.
                return new HiveDateOnlyConverter(parent);
            }
        } else {
            // Unannotated INT32 values, and annotations other than DECIMAL and DATE, pass through
            // as integers.
            return new PrimitiveConverter() {
                @Override
                public final void addInt(int value) {
                    parent.addInteger(value);
                }
            };
        }
    }

    private PrimitiveConverter createPrimitiveBinaryConverter(final ParentValueContainer parent, PrimitiveType pt) {
        if (pt.getOriginalType() == OriginalType.DECIMAL && pt.getDecimalMetadata() != null) {
            // Same two's complement reading as the fixed-length case above.
            final int scale = pt.getDecimalMetadata().getScale();
            return new PrimitiveConverter() {
                @Override
                public final void addBinary(Binary value) {
                    BigDecimal bd = new BigDecimal(new BigInteger(value.getBytes()), scale);
                    parent.addDouble(bd.doubleValue());
                }
            };
        } else {
            // Hive-like flavors always use UTF-8 if nothing was provided
            if (hiveLikeFlavors.contains(flavor) || pt.getOriginalType() == OriginalType.UTF8) {
                return new PrimitiveConverter() {
                    @Override
                    public final void addBinary(Binary value) {
                        parent.addString(value.toStringUsingUTF8());
                    }
                };
            } else {
                // Binary without a UTF-8 annotation in a non-Hive-like flavor is kept as Base64
                // text rather than decoded.
                return new PrimitiveConverter() {
                    @Override
                    public void addBinary(Binary value) {
                        String b64 = BaseEncoding.base64().encode(value.getBytes());
                        parent.addString(b64);
                    }
                };
            }
        }

    }

}
