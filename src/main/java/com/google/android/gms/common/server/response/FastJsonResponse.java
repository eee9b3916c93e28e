package com.google.android.gms.common.server.response;

import com.google.android.gms.common.server.converter.zaa;

/**
 * Copy of the client library's FastJsonResponse: only the Field the field creator rebuilds.
 * A response mapped from JSON; Field describes one of its fields.
 */
public abstract class FastJsonResponse {

    public static class Field<I, O> {
        public final int version;
        public final int inType;
        public final boolean inArray;
        public final int outType;
        public final boolean outArray;
        public final String outputName;
        public final int fieldId;
        public final String typeName;
        public final zaa converter;

        public Field(int version, int inType, boolean inArray, int outType, boolean outArray, String outputName, int fieldId, String typeName, zaa converter) {
            this.version = version;
            this.inType = inType;
            this.inArray = inArray;
            this.outType = outType;
            this.outArray = outArray;
            this.outputName = outputName;
            this.fieldId = fieldId;
            this.typeName = typeName;
            this.converter = converter;
        }
    }
}
