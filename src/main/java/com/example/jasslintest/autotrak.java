/*
 * Assembles serial chunks into frames and decodes the fields of one frame type. updateUI passes
 * each chunk to dataReceive, which collects bytes in edrdata and queues a copy on qTotalData when
 * a frame ends. datadecode takes a queued frame and has checkdata copy it into the 38-byte data
 * buffer, collapsing doubled 0x24 bytes. It then reads the date, driver, RPM, speed, GPS, mileage
 * and pin fields from fixed offsets. The getters return the latest decoded values.
 */
package com.example.jasslintest;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class autotrak {
    /**
     * Count of bytes stored in edrdata; it changes only through updateUI storing dataReceive's
     * return value.
     */
    private int currentCount = 0;
    private String DriverID ="";
    private String DateTime = "";
    private String GPSLat = "";
    private String GPSLong = "";
    private String Pin = "";
    private float Speed = 0.0f;
    private int RPM = 0;
    private float milage = 0.0f;

    public byte[] data = new byte[38];
    public byte[] edrdata = new byte[71];

    public boolean DataFlag = false;

    public void updateUI(byte[] byteJasslins, int buffersize) {

        currentCount = dataReceive(byteJasslins, buffersize, currentCount);
    }

    public Queue qTotalData = new LinkedList();


    /**
     * This builds frames in edrdata from serial chunks. A frame starts at 0x24 0x2A and ends at
     * 0x0D 0x0A. At the end mark a copy of edrdata is queued and the method returns, so bytes after
     * it in the same chunk are not scanned. Bytes before a start mark are dropped.
     */
    public int dataReceive(byte[] byteData, int buffersize, int currentCount) {

        // This check reads the field while the rest of the method uses the parameter; both hold
        // the same value when called from updateUI. E.g. 60 stored bytes plus a 12-byte chunk
        // reach 72 >= 71, so the partial frame is dropped before scanning.
        if ((this.currentCount + buffersize) >= edrdata.length) {
            Arrays.fill(edrdata, (byte) 0);
            DataFlag = false;
            currentCount = 0;
        }
        for (int i = 0; i < buffersize && i < byteData.length; i++) {
            //搜尋$*
            if (byteData[i] == 0x24 && i + 1 < buffersize && i + 1 < byteData.length && byteData[i + 1] == 0x2a) {
                // The branch below writes this same byte again at index 0 and advances the count
                // to 1.
                currentCount = 0;
                Arrays.fill(edrdata, (byte) 0);
                edrdata[currentCount] = byteData[i];
            }
            //找$
            if (edrdata[0] == 0x24) {
                // At 70 stored bytes there is no room for another, so the frame is discarded and
                // scanning goes on.
                if (currentCount + 1 >= edrdata.length) {
                    Arrays.fill(edrdata, (byte) 0);
                    DataFlag = false;
                    currentCount = 0;
                    continue;
                }
                //endline 0d0a: the 0d is already stored, in this chunk or the one before
                if (byteData[i] == 0x0a && currentCount > 0 && edrdata[currentCount - 1] == 0x0d) {
                    //0a
                    edrdata[currentCount] = byteData[i];
                    //放Queue
                    qTotalData.offer(edrdata.clone());
                    currentCount = currentCount + 1;
                    DataFlag = true;
                    return currentCount;

                } else {
                    // Any other byte is stored while a frame is open, including 0x0D, which the
                    // end-mark test reads back one slot later.
                    edrdata[currentCount] = byteData[i];
                    currentCount++;

                }
            }
        }
        return currentCount;
    }

    //解封包
    public boolean datadecode(byte[] data){
        // checkdata fills this.data from the frame, and the setters below read this.data, not the
        // argument.
        checkdata(data);
        boolean Flag = false;
        // Byte 3, read unsigned, must be below 0x7F; it also serves as the year. Otherwise no
        // field changes and false is returned.
        if((this.data[3] & 0xff) < 0x7f){
            setdatatime(this.data[3],this.data[4],this.data[5],this.data[6],this.data[7]);
            setDriverID(this.data[4]);
            setRPM(this.data[8]);
            setSpeed(this.data[9],this.data[10]);
            setGPSLat(this.data[11],this.data[12],this.data[13], this.data[14]);
            setGPSLong(this.data[15],this.data[16],this.data[17],this.data[18]);
            setMilage(this.data[28],this.data[29],this.data[30],this.data[31],this.data[32],this.data[33]);
            setPin(this.data[34]);
            Flag = true;
        }

        return Flag;
    }

    //判斷封包是否符合
    public void checkdata(byte[] data){

        int x = 0;
        // A frame that does not start with 0x24 0x2A is ignored, and this.data keeps its contents.
        if(data.length > 1 && data[0] == 0x24 && data[1] == 0x2a) {
            for (int i = 0; i < data.length && x < this.data.length; i++) {
                // A doubled 0x24 is stored once, e.g. 24 24 41 becomes 24 41; the start mark is
                // never collapsed because byte 1 is 0x2A.
                if(data[i] == 0x24 && i + 1 < data.length && data[i+1]==0x24) {
                    i++;
                }
                this.data[x++] = data[i];

                // Copying ends after the 0x0A of the first 0x0D 0x0A, or once 38 bytes are stored.
                if(data[i] == 0x0d && i + 1 < data.length && data[i + 1] == 0x0a) {
                    if (x < this.data.length) {
                        this.data[x++] = data[i + 1];
                    }
                    return;
                }
            }
        }
    }

    private void setdatatime(byte no1,byte no2,byte no3,byte no4,byte no5){
        // The year is "20" plus byte 3 as signed decimal, e.g. 18 gives "2018"; no part is zero
        // padded.
        String year = "20"+ String.valueOf(no1);
        String month = String.valueOf(no2&0xf);
        String day = String.valueOf(no3&0x1f);
        // The hour spans two bytes: the top three bits of no3 give its low bits and the low two
        // bits of no4 its high bits. E.g. no3 0x6A and no4 0xB1 give day 10 and hour 3 + 8 = 11.
        String hour = String.valueOf((((no3&0xe0) >> 5)| ( (no4 & 0x3) << 3 ) )&0x1f);
        // Masking after the shift drops the sign bits, so no4 0xB1 gives minute 44.
        String min = String.valueOf( (no4 >> 2)&0x3f );
        String second = String.valueOf(no5&0x3f);
        DateTime = year+"/"+month+"/"+day +" "+hour+":"+min +":"+second;
    }

    private void setDriverID(byte no1){
        // Uses the high nibble of byte 4, whose low nibble holds the month.
        DriverID = String.valueOf( (no1>>4) & 0xf );
    }

    private void setRPM(byte no1){
        // The two nibbles are joined as decimal text and scaled, e.g. 0x25 gives "2.5" and 2500,
        // and 0x2C gives "2.12" and 2120.
        RPM = Math.round(Float.parseFloat( (String.valueOf((no1 >> 4) & 0xf) + "." +String.valueOf( no1 & 0xf)))*1000);
    }

    private void setSpeed(byte no1,byte no2){
        // A little-endian 16-bit value scaled so that 0xFFFF gives 200.0.
        Speed = (float)( (((no2&0xff)*256)+(no1&0xff)) / 327.675 );
    }

    private void setGPSLat(byte no1,byte no2,byte no3,byte no4){
        DecimalFormat df = new DecimalFormat("##.####");
        // Degrees come from no1, minutes from the low seven bits of no2, and seconds from a
        // little-endian 16-bit value. E.g. 24, 13 and 1200 give 24 + (13 + 20) / 60 = 24.55. Bit 7
        // of no2 picks N or S.
        GPSLat = df.format( ((no1&0xff) + ( ((no2&0x7f) + ( ((no4&0xff)*256)+(no3&0xff) ) / 60.0f ) )/ 60.0f) );
        if(((no2>>7)&1) == 0){
            GPSLat = GPSLat +"N";
        }
        else{
            GPSLat = GPSLat + "S";
        }
    }

    private void setGPSLong(byte no1,byte no2,byte no3,byte no4){
        DecimalFormat df = new DecimalFormat("###.####");
        // Same layout as latitude, with bit 7 of no2 choosing E or W.
        GPSLong = df.format( ((no1&0xff) + ( ((no2&0x7f) + ((((no4&0xff)*256))+(no3&0xff) ) / 60.0f ) )/ 60.0f) );
        if(((no2>>7)&1) == 0){
            GPSLong = GPSLong +"E";
        }
        else{
            GPSLong = GPSLong + "W";
        }
    }

    private void setPin(byte no1){
        // Eight bits as a zero-padded binary string, e.g. 0x05 gives "00000101".
        Pin = String.format("%8s",Integer.toBinaryString(no1&0xff)).replace(' ','0');
    }

    private void setMilage(byte no1,byte no2,byte no3,byte no4,byte no5,byte no6){
        // Bytes 1 to 4 form a big-endian integer part, and bytes 5 and 6 a little-endian value
        // whose decimal digits become the fraction, e.g. 1234 and 5 give 1234.5.
        milage = Float.parseFloat( (String.valueOf( ((no1&0xff)*16777216L) + ((no2&0xff)*65536) + ((no3&0xff)*256) + (no4&0xff) )) + "."
                +(String.valueOf((no6&0xff)*256+(no5&0xff))) ) ;
    }

    public String getGPSLong(){
        return GPSLong;
    }

    public String getGPSLat(){
        return GPSLat;
    }

    public String getDateTime(){
        return DateTime;
    }

    public String getPin(){
        return Pin;
    }

    public float getSpeed(){
        return Speed;
    }

    public int getRPM(){
        return RPM;
    }

    public String getDriverID(){
        return DriverID;
    }

    public float getMilage(){
        return milage;
    }
}
