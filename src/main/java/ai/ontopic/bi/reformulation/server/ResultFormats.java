package ai.ontopic.bi.reformulation.server;

import io.netty.buffer.ByteBuf;

import javax.annotation.Nullable;

/**
  * Helpers for reading result format codes from the wire.
  */
public final class ResultFormats {

    /**
     * Shared, because a zero-length array has no elements that could be changed.
     */
    private static final ResultFormat[] EMPTY = new ResultFormat[0];

    public static ResultFormat[] readFormats(final ByteBuf buf){
        // readShort is signed, so counts above 32767 arrive negative and are rejected below.
        final short nFormats = buf.readShort();
        if(nFormats == 0){
            // no formats provided, non-filled array implies default of TEXT
            return EMPTY;
        }
        if(nFormats < 0){
            throw new WireProtocolException();
        }
        final ResultFormat[] values = ResultFormat.values();
        final ResultFormat[] formats = new ResultFormat[nFormats];
        for(int i = 0; i < nFormats; i++){
            //read the short, find enum value by index.
            final short code = buf.readShort();
            // Codes are indexes into ResultFormat.values(), so reordering the enum constants
            // changes what each code means on the wire. Example: codes 0,1 map to values[0],
            // values[1].
            if(code < 0 || code >= values.length){
                throw new WireProtocolException();
            }
            formats[i] = values[code];
        }
        return formats;
    }

    /**
     * One format applies to every column. Otherwise i must be below formats.length.
     */
    public static ResultFormat formatFor(@Nullable final ResultFormat[] formats, final int i){
        if(formats == null || formats.length == 0){
            return ResultFormat.TEXT;
        }
        else if(formats.length == 1){
            return formats[0];
        }
        else{
            return formats[i];
        }
    }

}
