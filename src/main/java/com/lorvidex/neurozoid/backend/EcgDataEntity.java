/*
 * Provides an Apache HttpEntity that streams a session file from disk as an octet-stream request
 * body and reports upload progress to an optional listener. Both the length and the body come from
 * the file named at construction, which is reopened on each write. Static helpers encode each
 * EcgPacket into a variable-length record and write the records to one or two streams. A record
 * holds a flag byte, a 3-byte packet number, optional 50 ECG bytes and optional 6 RR bytes.
 */
package com.lorvidex.neurozoid.backend;

import com.lorvidex.neurozoid.activity.SettingsMain;
import com.lorvidex.neurozoid.data.EcgPacket;
import com.lorvidex.neurozoid.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

public class EcgDataEntity implements HttpEntity {

    List<EcgPacket> ecgData = null;
    Date captureAt = null;
    HttpEntityProgressListener listener = null;
    /**
     * Both constructors overwrite these defaults.
     */
    int serverVersion = 2;
    int dataSettings = 2;
    String dataFilename = null;
    
    public EcgDataEntity(List<EcgPacket> data, int serverVersion, int dataSettings, Date captureAt, String dataFilename) {
        this.ecgData = data;
        this.captureAt = captureAt;
        this.serverVersion = serverVersion;
        this.dataSettings = dataSettings;
        this.dataFilename = dataFilename;
    }

    public EcgDataEntity(List<EcgPacket> data, int serverVersion, int dataSettings, Date captureAt, String dataFilename, HttpEntityProgressListener listener) {
        this.ecgData = data;
        this.captureAt = captureAt;
        this.serverVersion = serverVersion;
        this.dataSettings = dataSettings;
        this.dataFilename = dataFilename;
        this.listener = listener;
    }
    
    @Override
    public boolean isRepeatable() { //content can be written more than once
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        // Returns 0 when there is no file name or the file is missing or empty, which matches
        // writeTo writing nothing in those cases.
        long contentLength = 0;
        
        File dataFile = null;
        if(dataFilename != null && !"".equals(dataFilename)) {
            dataFile = new File(dataFilename);
        }
        if(dataFile != null && dataFile.exists() && dataFile.length() != 0) {
            contentLength = (int)dataFile.length();
            Logger.logd("contentLength: " + contentLength);
        }
        
        return contentLength;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "application/octet-stream");
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() throws IOException, IllegalStateException {
        //not used, since writeTo(OutputStream outputStream) is implemented
        return null;
    }

    /**
     * Copies the file in 10240-byte chunks and reports the running total to the listener after
     * each chunk. Exceptions during the copy are logged and rethrown, so a cut-off body fails the
     * request, and the file stream is always closed.
     */
    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
        File dataFile = null;
        if(dataFilename != null && !"".equals(dataFilename)) {
            dataFile = new File(dataFilename);
        }
        if(dataFile != null && dataFile.exists() && dataFile.length() > 0) {
            // The body is written only for an existing non-empty file; otherwise writeTo returns
            // without writing.
            FileInputStream dataFileStream = new FileInputStream(dataFilename);

            try {
                // The loop runs until this many bytes have been read, so the file length sets how
                // much is sent.
                int fileLength = (int)new java.io.File(dataFilename).length();
                // A 25000-byte file goes out in chunks of 10240, 10240 and 4520 bytes, and the
                // listener sees 10240, 20480 and 25000 out of 25000.
                final int bufferSize = 10240;
                byte[] buffer = new byte[bufferSize];
                int totalBytesTransfered = 0;
                while (totalBytesTransfered < fileLength)
                {
                    int bytesTransfered = dataFileStream.read(buffer);
                    totalBytesTransfered+=bytesTransfered;
                    outputStream.write(buffer, 0, bytesTransfered);
                    if(this.listener != null)
                        this.listener.transferred(totalBytesTransfered, fileLength);
                }
            }
            catch(Exception ex){
                Logger.log(ex);
                throw ex;
            }
            finally {
                try { dataFileStream.close(); } catch(Exception ex) {} //no worries if closed or not
            }
        }
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void consumeContent() throws IOException {
        //no resources to consume, nothing to do
    }
    
    
    
    
    /**
     * Each packet is encoded and only the used bytes of its record are written, first to the
     * primary stream and then to the secondary one if present. The listener receives the packet
     * index and the packet count, not byte counts.
     */
    public static void writeCPlusDataToStream(List<EcgPacket> sessionData, OutputStream osPrimary, OutputStream osSecondary, int dataSettings, HttpEntityProgressListener listener) throws IOException {
        
        byte[] bs = {0,0,0,0,0,0,0,0};
        for(int i=0; i<sessionData.size(); i++) {
            ByteBuffer cplusEcgData = convertPacketToCPlus(sessionData.get(i), dataSettings);
            byte[] arr = cplusEcgData.array();
            osPrimary.write(arr, 0, cplusEcgData.position());
            if(osSecondary != null) {
                osSecondary.write(arr, 0, cplusEcgData.position());
            }
            if(listener != null)
                listener.transferred(i, sessionData.size());
        }
    }
    
    
    
    
    public static ByteBuffer convertPacketToCPlus(EcgPacket packet, int dataSettings) {
        // The buffer holds at most 60 bytes, fewer than its 100-byte capacity, so callers must
        // read up to position() rather than the full array.
        ByteBuffer cplusEcgData = ByteBuffer.allocate(100); //flag + 3 bytes packet number + 50 bytes ECG (25 data points) + 6 bytes RR data
        
        int[] ecgData = packet.getEcgData();
        int flag = packet.getFlag();
        
        // With DATA_FULL_ECG the RR part is dropped. With DATA_RR_INTERVALS the no-ECG flag
        // removes the 50 ECG bytes, and RR data is kept if the packet has it.
        if(dataSettings == SettingsMain.DATA_FULL_ECG) {
            if((flag & EcgPacket.FLAG_RR) != 0) //clear the RR-interval bit
                flag--;
        } else if(dataSettings == SettingsMain.DATA_RR_INTERVALS) {
            flag |= EcgPacket.FLAG_NO_ECG; //mark as compressed
        }
        if(packet.isEvent())
            flag |= EcgPacket.FLAG_EVENT;
        
        // Only the low 8 bits of the flag are stored, and the later checks test this byte.
        byte buf0 = (byte)(flag & 0xff);
        cplusEcgData.put(buf0);
        // The number is stored little-endian in 3 bytes, for example 0x012345 becomes 0x45, 0x23,
        // 0x01, and bits above 24 are lost.
        int packetNumber = packet.getPacketNumber();
        cplusEcgData.put((byte)(packetNumber & 0xff)); //LSB
        cplusEcgData.put((byte)((packetNumber & 0xff00) / 256)); //SB (Sub-LSB)
        cplusEcgData.put((byte)((packetNumber & 0xff0000) / 65536)); //MSSB (Upper MSB)

        // A packet marked missing yields a 4-byte record: the flag plus the packet number.
        if((buf0 & EcgPacket.FLAG_PACKET_MISSING) == 0) {//skip ECG data if "not attached"
            if((flag & EcgPacket.FLAG_NO_ECG) == 0) {//only uncompressed packets carry the 50 ECG bytes
                byte[] tmpEcgBuffer = new byte[50];
                // Each sample becomes 2 little-endian bytes (0x0312 gives 0x12, 0x03). More than
                // 25 samples overruns the 50-byte array, and fewer leave trailing zeros.
                for(int i=0, k=0; i<ecgData.length; i++, k+=2) {
                    byte b_lsb = (byte)(ecgData[i]&0xff); //LSB
                    byte b_msb = (byte)((ecgData[i]&0xff00)/256); //MSB
                    tmpEcgBuffer[k] = b_lsb;
                    tmpEcgBuffer[k+1] = b_msb;
                }
                cplusEcgData.put(tmpEcgBuffer); //data buffer
            }

            if((buf0 & EcgPacket.FLAG_RR) != 0) {
                // The interval takes 2 bytes and the absolute value 4 bytes, both little-endian.
                int rrInterval = packet.getRrInterval();
                int rrAbsolute = packet.getRrAbsolute();
                cplusEcgData.put((byte)(rrInterval & 0xff));
                cplusEcgData.put((byte)((rrInterval & 0xff00) / 256));
                cplusEcgData.put((byte)(rrAbsolute & 0xff));//LSB
                cplusEcgData.put((byte)((rrAbsolute & 0xff00) / 256));//SB
                cplusEcgData.put((byte)((rrAbsolute & 0xff0000) / 65536));//UMSB
                cplusEcgData.put((byte)((rrAbsolute & 0xff000000) / 16777216));//MSB
            }
        }
        
        // The position is the record length: 4, 10, 54 or 60 bytes depending on the flags.
        return cplusEcgData;
    }
    
}
