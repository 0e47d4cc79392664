/*
 * Packs a command type byte followed by bit fields into a 128-byte buffer, filling each byte from
 * its least significant bit upward. appendBits ORs each field's low bits into the byte at the
 * buffer position. It tracks the bit offset in obBitPos and moves to the next byte once eight bits
 * are used. getCommandData copies out every byte up to and including the one being filled.
 */
package com.norbeza.api.utilities;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FPCommandPackager {

    private static final String TAG=FPCommandPackager.class.getSimpleName();

    /**
     * Buffer For outgoing command
     */
    private ByteBuffer obBuffer;

    /**
     * Bit position
     */
    private int obBitPos=0;

    /** Default buffer size */
    private static final int BUFFER_SIZE = 128;


    public FPCommandPackager(int arCommandType) {

        this.initStream((byte)arCommandType);

    }

    public FPCommandPackager(byte arCommandType) {

        this.initStream(arCommandType);

    }

    /**
     * Initialize byte buffer with command type
     * @param arCommandType
     */
    private void initStream(byte arCommandType){

        this.obBuffer = ByteBuffer.allocate(BUFFER_SIZE);

        // The position is now 1, so bit fields start in the zero byte after the type.
        this.obBuffer.put(arCommandType);

        this.obBitPos=0;
    }


    /**
     * Append boolean data to command packet
     *
     * @param arBitsToAppend
     * @param arLengthInBits
     */
    public FPCommandPackager appendBits(boolean arBitsToAppend, int arLengthInBits) {

        return this.appendBits(arBitsToAppend ? 1L : 0L, arLengthInBits);

    }

    /**
     * Append integer data to command packet
     *
     * @param arBitsToAppend
     * @param arLengthInBits
     */
    public FPCommandPackager appendBits(int arBitsToAppend, int arLengthInBits) {

        return this.appendBits((long) arBitsToAppend, arLengthInBits);

    }

    /**
     * Append long data to command packet
     *
     * @param arBitsToAppend
     * @param arLengthInBits
     */
    public FPCommandPackager appendBits(long arBitsToAppend, int arLengthInBits) {

        long loData=arBitsToAppend;

        int loBitsToProcess=arLengthInBits;

        try{

        while(loBitsToProcess>0){

            // Reading the full byte and putting it back relatively only advances the position to
            // the next byte, which is still zero from allocation.
            if(this.obBitPos>=Byte.SIZE){

                int loOffSet=this.obBuffer.position();
                byte curByte=this.obBuffer.get(loOffSet);

                this.obBuffer.put(curByte);

                this.obBitPos=0;

            }

            int loRemainingBits =Byte.SIZE-this.obBitPos;

            // A field that crosses a byte boundary is split: appending 0x1FF in 9 bits from offset
            // 0 writes 0xFF here, then shifts the value to 1 and writes a single bit into the next
            // byte.
            int loBitsToWrite=Math.min(loBitsToProcess,loRemainingBits);

            int loOffSet=this.obBuffer.position();

            byte loMaskedByte=this.getMaskedByte(loData,loBitsToWrite,this.obBitPos);

            byte curByte= this.obBuffer.get(loOffSet);

            curByte|=loMaskedByte;

            this.obBuffer.put(obBuffer.position(),curByte);

            loBitsToProcess-=loBitsToWrite;

            loData>>=loBitsToWrite;

            this.obBitPos+=loBitsToWrite;

        }


        }catch (Exception ex){

            // Writing past the 128th byte throws; the bits written before it stay in the packet
            // and the packager is still returned.
            Log.e(TAG, "Error appending data : "+ex.getMessage());
        }

        return this;

    }


    /**
     * Get masked block based on bit position and length of bits
     * @param arData
     * @param arBitsToWrite
     * @param arBitPos
     * @return
     */
    private byte getMaskedByte(long arData,int arBitsToWrite,int arBitPos){

        byte loLowByte=ByteBuffer.allocate(Long.SIZE/Byte.SIZE).putLong(arData).array()[Long.SIZE/Byte.SIZE-1];

        byte loMask=0;

        for(int i=0;i<arBitsToWrite;i++){

            loMask|=1;

            if(i<arBitsToWrite-1) {

                loMask <<= 1;
            }

        }

        // The loop above builds arBitsToWrite low one bits, so data 5, 3 bits, offset 3 gives (5 &
        // 0b111) << 3 = 0x28.
        return (byte) ((byte)(loLowByte&loMask)<<arBitPos);
    }


    /**
     *
     * Get command packet data
     *
     * @return
     */
    public byte[] getCommandData() {

        byte[] rvData=null;

        try {


            // One is added to include the byte still being filled: the type plus 3 appended bits
            // gives position 1 and two bytes.
            rvData = new byte[this.obBuffer.position() + 1];

            ((Buffer) this.obBuffer).rewind();

            this.obBuffer.get(rvData,0, rvData.length);

        } catch (Exception ex) {

            Log.e(TAG, "Error getting data : "+ex.getMessage());
        }

        return rvData;
    }



}
