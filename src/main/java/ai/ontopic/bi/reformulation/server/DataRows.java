/*
 * Turns the column values of a wire data row into printable strings. readByteArrays splits a row
 * buffer into one byte array per column, with null standing for SQL NULL. formatRow renders each
 * column as an SQL-style literal, choosing text or binary decoding from the result formats and the
 * way it quotes from the column's type oid.
 */
package ai.ontopic.bi.reformulation.server;

import ai.ontopic.bi.reformulation.codec.BinaryCodec;
import ai.ontopic.bi.reformulation.codec.PgTypes;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;

public final class DataRows {

    /**
     * The buffer must sit at the column count, a signed short; each column is then a 4-byte length
     * followed by that many bytes. For count 2 with lengths 3 and -1, the result is a 3-byte array
     * and a null.
     */
    public static byte[][] readByteArrays(final ByteBuf buf){
        final short nColumns = buf.readShort();
        if(nColumns < 0){
            throw new WireProtocolException();
        }
        final byte[][] values = new byte[nColumns][];
        for(int i = 0; i < nColumns; i++){
            final int colSize = buf.readInt();
            if(colSize == -1){
                // special case with NULL values
                values[i] = null;
            } else {
                // A length other than -1 that is negative or larger than the bytes left is
                // rejected before any allocation.
                if(colSize < 0 || colSize > buf.readableBytes()){
                    throw new WireProtocolException();
                }
                final byte[] buffer = new byte[colSize];
                buf.readBytes(buffer);
                values[i] = buffer;
            }
        }
        return values;
    }

    /**
     * Null columns print as the bare word NULL. With no formats every column is TEXT, a single
     * format applies to all columns, and otherwise each column uses its own entry.
     */
    public static ImmutableList<String> formatRow(final ResultFormat[] formats, final byte[][] rowColumns, @Nullable final Integer[] oids){
        final ImmutableList.Builder<String> ret = ImmutableList.builder();
        for(int i = 0; i < rowColumns.length; i++){
            final Integer oid = integerAt(oids, i);
            if(rowColumns[i] == null){
                ret.add("NULL");
            }
            else{
                switch (ResultFormats.formatFor(formats, i)) {
                    case TEXT:
                        ret.add(formatText(rowColumns[i], oid));
                        break;
                    case BINARY:
                        ret.add(formatBinary(rowColumns[i], oid));
                        break;
                    default:
                        throw new RuntimeException("Unexpected format code");
                }
            }
        }
        return ret.build();
    }

    /**
     * A missing oids array, or one shorter than the row, gives 0 for the column. In formatText, 0
     * then falls through to the quoted-string case unless PgTypes knows it.
     */
    private static Integer integerAt(@Nullable final Integer[] oids, final int index){
        if(oids == null){
            return 0;
        }
        else{
            if(index >= oids.length){
                return 0;
            }
            else{
                return oids[index];
            }
        }
    }

    /**
     * Numeric types are returned as written, and string types are quoted with embedded quotes
     * doubled. Other known types become a typed literal such as '...'::name; anything else is
     * quoted as a string. For example, text O'Brien becomes 'O''Brien'.
     */
    private static String formatText(final byte[] rowColumn, final Integer oid){
        final String val = new String(rowColumn, StandardCharsets.UTF_8);

        if (ImmutableSet.of(
            PgTypes.forName("oid").getOid(),
            PgTypes.forName("int4").getOid(),
            PgTypes.forName("int2").getOid(),
            PgTypes.forName("int8").getOid(),
            PgTypes.forName("float4").getOid(),
            PgTypes.forName("float8").getOid(),
            PgTypes.forName("numeric").getOid())
        .contains(oid)){
            // no quotes
            return val;
        }
        else if(ImmutableSet.of(
            PgTypes.forName("text").getOid(),
            PgTypes.forName("char").getOid(),
            PgTypes.forName("varchar").getOid(),
            PgTypes.forName("name").getOid()
        ).contains(oid)){
            // quotes + escape quotes
            return "'" + escapeQuotes(val) + "'";
        }
        else if(PgTypes.isKnownOid(oid)){
            // typed literal
            return "'" + escapeQuotes(val) + "'::" + PgTypes.nameForOid(oid);
        }
        else{
            // typed as string
            return "'" + escapeQuotes(val) + "'";
        }
    }

    private static String escapeQuotes(final String val){
        return val.replace("'", "''");
    }

    /**
     * Only int8, oid and int4 are decoded, read from offset 0; an oid is four bytes, read as
     * unsigned. Any other oid throws.
     */
    private static String formatBinary(final byte[] rowColumn, final int oid){
        if(oid == PgTypes.forName("int8").getOid()){
            return Long.toString(BinaryCodec.decodeInt8(rowColumn, 0));
        }
        else if (oid == PgTypes.forName("oid").getOid()) {
            return Integer.toUnsignedString(BinaryCodec.decodeInt4(rowColumn, 0));
        }
        else if (oid == PgTypes.forName("int4").getOid()) {
            return Integer.toString(BinaryCodec.decodeInt4(rowColumn, 0));
        }
        else {
            // A binary column of any other type aborts formatting of the whole row.
            throw new RuntimeException("TODO: support oid " + oid);
        }
    }

}
