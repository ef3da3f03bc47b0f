/*
 * Frames traffic on one socket channel as packets made of a 4-byte big-endian payload length
 * followed by the payload. Incoming bytes collect in readBuffer through moreDataReady, which hands
 * each complete packet to the CommsManager's event handler. That handler decodes fields with
 * getString and getArray1D, whose instance forms read from that same buffer. Outgoing packets are
 * built with packetStart, then putString or putArray1D, then packetDone; these share
 * currentConstructingBuffer, so they must be called in that order, one packet at a time. Finished
 * packets, and those given to addSpecialWrite, wait in writeQueue until writeReady sends them in
 * the order they were queued.
 */
package seed.minerva.cluster.comms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>
 * A wrapper around a SocketChannel. Owned by CommsManager. Can transform byte buffers into objects and objects into byte
 * buffers.
 * </p>
 */
public class CommsLine2 {

    /**
     * Starting capacity of readBuffer, and the capacity it returns to after shrinking.
     */
    public static final int PACKET_BUFFER_DEFAULT_SIZE = 64 * 1024;
    /**
     * An enlarged readBuffer is replaced by a default-size one only when it is empty and its
     * capacity exceeds this; a buffer grown to 10 MB, for example, keeps that size.
     */
    public static final int READBUFFER_OVERLARGE_SIZE = 32 * 1024 * 1024;
    /**
     * Payload capacity used by packetStart() with no argument.
     */
    public static final int DEFAULT_WRITE_SIZE = 1024;

    public static final int REMOTE_ID_MASTER = -1;
    public static final int REMOTE_ID_UNKOWN_OUTGOING = -2;
    public static final int REMOTE_ID_UNKOWN_INCOMING = -3;
    public static final int REMOTE_ID_INVALID = -4;

    //These checks are only useful when you're writing the code calling these methods.
    public boolean pedanticChecks = true;

    private String remoteServerAddr;
    private int remoteServerPort;
    private int remoteID;
    /**
     * Kept in write mode between calls: its position is the number of buffered bytes, which may
     * cover part of a packet or several packets.
     */
    private ByteBuffer readBuffer = ByteBuffer.allocate(PACKET_BUFFER_DEFAULT_SIZE);
    /**
     * Holds flipped packets, with position 0 and limit at the packet end, ready for writing in the
     * order they were queued.
     */
    private ConcurrentLinkedQueue<ByteBuffer> writeQueue = new ConcurrentLinkedQueue<ByteBuffer>();
    /**
     * The packet writeReady is part way through; it stays here across calls so its remaining bytes
     * go out before any later packet.
     */
    private ByteBuffer currentSpecialWrite = null;
    private SocketChannel sockChan;
    private CommsManager commsMan;
    private Object attachment;
    /**
     * Payload size promised to packetStart(int) and checked in packetDone; -1 turns the check off.
     */
    private int lastPacketSize;

    /**
     * Starts with a placeholder host and port -1, then takes the real address and port from the
     * socket when the channel has them. Because the placeholder is not null, getRemoteHost does
     * not look the host up again later.
     */
    public CommsLine2(CommsManager commsMan, SocketChannel sockChan, int remoteID) {
        this(commsMan, sockChan, remoteID, "UNKNOWN-HOST", -1);
        if (sockChan != null && sockChan.socket() != null && sockChan.socket().getInetAddress() != null) {
            this.remoteServerAddr = sockChan.socket().getInetAddress().getCanonicalHostName();
        }
        if (sockChan != null && sockChan.socket() != null) {
            this.remoteServerPort = sockChan.socket().getPort();
        }
    }

    public CommsLine2(CommsManager commsMan, SocketChannel sockChan, int remoteID, String remoteServerAddr, int remoteServerPort) {
        this.remoteServerAddr = remoteServerAddr;
        this.remoteServerPort = remoteServerPort;
        this.commsMan = commsMan;
        this.sockChan = sockChan;
        this.remoteID = remoteID;
    }

    /**
     * Reads once from the channel, then loops taking complete packets from the front of
     * readBuffer, so one call may deliver zero, one or several packets. The loop only leaves
     * through a return, since pos is at least 4 whenever the condition is tested. The result is
     * the byte count of that single read, which is -1 once the channel reaches end of stream.
     */
    public int moreDataReady() throws IOException {
        int nBytesRead = sockChan.read(readBuffer);
        int pos, packetLength;
        do {
            pos = readBuffer.position();
            // Fewer than 4 bytes means even the length header is incomplete.
            if (pos < 4) {
                return nBytesRead;
            }

            packetLength = readBuffer.getInt(0);
            if (packetLength < 0) {
                dumpBuffer("Read", readBuffer);
                throw new RuntimeException("Negative packet length");
            }

            // The packet is not complete yet. Example: a 100000-byte packet arriving in the
            // default 64 KB buffer waits until the buffer is full. It is then copied into a
            // 100004-byte buffer holding the 65536 bytes already read, and the rest arrives on
            // later calls.
            if (pos < packetLength + 4) {
                if (readBuffer.remaining() <= 0) {
                    //Not enough space for the packet, but more data 
                    //is available, so enlarge the buffer
                    ByteBuffer newBuffer = ByteBuffer.allocate(packetLength + 4);
                    readBuffer.flip();
                    newBuffer.put(readBuffer.array(), readBuffer.arrayOffset(), readBuffer.limit());
                    readBuffer = newBuffer;
                }
                return nBytesRead;
            }

            // After flip, the limit covers every buffered byte, including any following packets. A
            // handler that reads too far therefore runs into the next packet rather than failing,
            // and the position check below catches that.
            readBuffer.flip();//Switch from writing to reading
            // Moves past the header so the handler starts at the payload, byte 4.
            packetLength = readBuffer.getInt();

            CommsEventHandler packetHandler = commsMan.getEventHandler();
            boolean handled;
            if (packetHandler == null) {
                System.err.println("WARNING: No packet handler. Ignored packet of length " + packetLength + ") from comms line with " + idStr());
                handled = false;
            } else {
                try {
                    handled = packetHandler.packetReceived(this, readBuffer);
                } catch (BufferUnderflowException e) {
                    dumpBuffer("Read", readBuffer);
                    throw e;
                }
            }
            if (handled) {
                int cpos = readBuffer.position();
                // A handled packet must leave the position exactly at its end. On a mismatch the
                // handler runs a second time from byte 4, only so the error message can report
                // where that pass stops; the exception is thrown either way.
                if (cpos != packetLength + 4) {
                    dumpBuffer("Read", readBuffer);
                    readBuffer.position(4);
                    handled = packetHandler.packetReceived(this, readBuffer);
                    throw new RuntimeException("Error " + idStr() + ": Packet handler reached byte " + cpos + " (2nd pass " + readBuffer.position() + ") but packet size is " + (packetLength + 4));
                }
            } else {
                // Unhandled packets are skipped whole, and with no handler set that means every
                // packet.
                readBuffer.position(packetLength + 4);
            }

            //Drop the processed packet, keeping any bytes that follow it
            readBuffer.compact();
            // compact leaves the position at the number of bytes that followed the packet, so 0
            // means nothing is left.
            if (readBuffer.position() <= 0 && readBuffer.capacity() > READBUFFER_OVERLARGE_SIZE) {
                //The buffer was enlarged for a big packet and is now empty, so shrink it again
                readBuffer = ByteBuffer.allocate(PACKET_BUFFER_DEFAULT_SIZE);
            }
        } while (pos > 0);
        return nBytesRead;
    }

    public void dumpBuffer(String name, ByteBuffer buffer) {
        // Number of bytes to print: at least the first 64 (or the whole capacity if smaller), more
        // up to the limit when the buffer is flipped or up to the position in write mode, but
        // never past the limit. Example: a flipped buffer with limit 20 prints 20 bytes; a 64 KB
        // buffer in write mode at position 10 prints 64. Bytes are read by absolute index from 0,
        // so the header is always included.
        int n = Math.min(buffer.limit(), Math.max(buffer.limit() < buffer.capacity() ? buffer.limit() : buffer.position(), Math.min(buffer.capacity(), 64)));
        System.err.println(name + " buffer dump (pos=" + buffer.position() + ", limit=" + buffer.limit() + ":");
        for (int i = 0; i < n; i++) {
            if (i % 16 == 0) {
                System.err.println();
            }
            // toHexString sign-extends negative bytes, so -128 gives "ffffff80" and only its last
            // two digits are kept; values below 16 get a leading zero.
            String hStr = Integer.toHexString(buffer.get(i));
            if (hStr.length() == 1) {
                hStr = "0" + hStr;
            }
            if (hStr.length() > 2) {
                hStr = hStr.substring(hStr.length() - 2);
            }
            System.err.print(hStr + " ");
        }
        System.err.println();
    }

    /**
     * Meant for payloads whose size is not known in advance: they can be up to 1024 bytes, and the
     * size check in packetDone is off. A larger payload overflows the buffer.
     */
    public ByteBuffer packetStart() {
        ByteBuffer ret = packetStart(DEFAULT_WRITE_SIZE);
        this.lastPacketSize = -1;
        return ret;
    }

    private ByteBuffer currentConstructingBuffer = null;

    public ByteBuffer packetStart(int maxSize) {
        // The extra 4 bytes hold the length header; -1 is a placeholder that packetDone
        // overwrites. Starting a new packet drops any unfinished one.
        currentConstructingBuffer = ByteBuffer.allocate(maxSize + 4);
        currentConstructingBuffer.putInt(-1);
        this.lastPacketSize = maxSize;
        return currentConstructingBuffer;
    }

    /**
     * Writes the real payload length into the header (position 10 after the puts gives header 6),
     * then flips the buffer and queues it. With pedantic checks after packetStart(int), the
     * payload must exactly equal the promised size, not just fit. Clearing the field means an
     * instance put call made before the next packetStart fails with a NullPointerException.
     */
    public void packetDone() {
        int pos1 = currentConstructingBuffer.position();
        currentConstructingBuffer.rewind();
        currentConstructingBuffer.putInt(pos1 - 4);
        currentConstructingBuffer.position(pos1);
        if (pedanticChecks && lastPacketSize >=0 && lastPacketSize != pos1 - 4) {
            dumpBuffer("Write", currentConstructingBuffer);
            throw new RuntimeException("PEDANTIC-CHECKS: Packet size (" + (pos1 - 4) + ") isn't what was passed to packetStart() (" + lastPacketSize + ")");
        }
        currentConstructingBuffer.flip();
        writeQueue.add(currentConstructingBuffer);
        // Tells the manager this line has something to send; writeReady does the actual sending.
        commsMan.notifyOutboundPacketWaiting(this);
        currentConstructingBuffer = null;
    }

    /**
     * Sends queued packets until the queue is empty (returns true) or the channel takes only part
     * of a packet (returns false). In the second case the rest stays in currentSpecialWrite for
     * the next call.
     */
    public boolean writeReady() throws IOException {
        int bytesLeft = 0;
        int nSent = 0;

        if (currentSpecialWrite == null) {
            currentSpecialWrite = writeQueue.poll();
        }
        while (currentSpecialWrite != null) {
            sockChan.write(currentSpecialWrite);
            bytesLeft = currentSpecialWrite.remaining();

            if (bytesLeft > 0) {
                return false;//We still have a current special write being written out
            }

            //We wrote the whole of the current special write fine, 
            //get a new special write (if any) and try again.
            nSent++;
            currentSpecialWrite = writeQueue.poll();
        }

        return true;//we have no more special writes to write out at the moment.
    }

    public String getRemoteHost() {
        // Looks the host up lazily, only while no name is known and the channel is connected;
        // getCanonicalHostName may do a reverse name lookup.
        if (remoteServerAddr == null && sockChan != null && sockChan.isConnected()) {
            remoteServerAddr = sockChan.socket().getInetAddress().getCanonicalHostName();
        }
        return this.remoteServerAddr;
    }

    public int getRemotePort() {
        // Same lazy filling for the port, triggered by any negative value.
        if (remoteServerPort < 0 && sockChan != null && sockChan.isConnected()) {
            remoteServerPort = sockChan.socket().getPort();
        }
        return this.remoteServerPort;
    }

    public int getRemoteID() {
        return this.remoteID;
    }

    public SocketChannel getSockChan() {
        return this.sockChan;
    }

    /**
     * Sets the remote ID, host and port of this line</p>
     *
     */
    public void setRemoteInfo(int remoteID, String remoteServerAddr, int remoteServerPort) {
        this.remoteServerAddr = remoteServerAddr;
        this.remoteServerPort = remoteServerPort;
        this.remoteID = remoteID;
    }

    public void setRemoteID(int remoteID) {
        this.remoteID = remoteID;
    }

    /**
     * Tag for log and error messages, e.g. "[3=host:5000]"; building it may trigger the lazy host
     * and port lookups.
     */
    public String idStr() {
        return "[" + remoteID + "=" + getRemoteHost() + ":" + getRemotePort() + "]";
    }

    /**
     * Closes only the channel; packets still in writeQueue are not sent.
     */
    public void close() throws IOException {
        if (sockChan != null) {
            sockChan.close();
        }
    }

    /**
     * Reads from readBuffer, which is the buffer passed to packetReceived, so it only makes sense
     * inside that callback.
     */
    public String getString() {
        return getString(readBuffer);
    }

    /**
     * Format: a 4-byte byte count, then the bytes in the platform default charset, as written by
     * putString. The count is in bytes, so a character that encodes to two bytes counts twice.
     */
    public static String getString(ByteBuffer readBuffer) {
        int n = readBuffer.getInt();
        byte[] bytes = new byte[n];
        readBuffer.get(bytes);
        return new String(bytes);
    }

    public void putString(String text) {
        putString(currentConstructingBuffer, text);
    }

    public static void putString(ByteBuffer writeBuffer, String text) {
        // Encodes with the platform default charset, so both ends need the same one for non-ASCII
        // text.
        byte[] bytes = text.getBytes();
        writeBuffer.putInt(bytes.length);
        writeBuffer.put(bytes);
    }

    public Object getArray1D() {
        return getArray1D(readBuffer, idStr());
    }

    /**
     * Format: one type byte, a 4-byte element count, then the elements. Type codes are 0 byte, 1
     * char, 2 double, 3 float, 4 int, 5 long, 6 short and 7 String, and each string has its own
     * length prefix. An int[3], for example, takes 1 + 4 + 12 = 17 bytes. Too few bytes left
     * raises BufferUnderflowException.
     */
    public static Object getArray1D(ByteBuffer readBuffer, String idStr) {
        byte type = readBuffer.get();
        int n = readBuffer.getInt();
        Object ret;
        int skip;
        switch (type) {
            case 0:
                ret = new byte[n];
                readBuffer.get((byte[]) ret);
                skip = 0;//get() has already advanced the position
                break;
            case 1:
                ret = new char[n];
                // The view starts at the current position and uses the buffer's byte order, but
                // has its own position, hence the skip applied below.
                readBuffer.asCharBuffer().get((char[]) ret);
                skip = n * 2;
                break;
            case 2:
                ret = new double[n];
                readBuffer.asDoubleBuffer().get((double[]) ret);
                skip = n * 8;
                break;
            case 3:
                ret = new float[n];
                readBuffer.asFloatBuffer().get((float[]) ret);
                skip = n * 4;
                break;
            case 4:
                ret = new int[n];
                readBuffer.asIntBuffer().get((int[]) ret);
                skip = n * 4;
                break;
            case 5:
                ret = new long[n];
                readBuffer.asLongBuffer().get((long[]) ret);
                skip = n * 8;
                break;
            case 6:
                ret = new short[n];
                readBuffer.asShortBuffer().get((short[]) ret);
                skip = n * 2;
                break;
            case 7:
                String[] strs = new String[n];
                for (int i = 0; i < n; i++) {
                    strs[i] = getString(readBuffer);
                }
                // Strings return here because getString has already moved the position past each
                // one.
                return strs;
            default:
                throw new RuntimeException("Error " + idStr + ": Unknown 1D array type '" + type + "'");
        }

        //NOTE: The above calls to readBuffer.asFooBuffer() do not appear to automatically
        //advance the position of readBuffer, so we do that manually here
        readBuffer.position(readBuffer.position() + skip);
        return ret;
    }

    /**
     * Writes into the packet begun by packetStart, so it must come between packetStart and
     * packetDone.
     */
    public void putArray1D(Object array) {
        putArray1D(currentConstructingBuffer, array, idStr());
    }

    /**
     * Mirror of getArray1D, writing the same type codes; wrapper arrays such as Integer[] match
     * none of the tests and throw. When sizing packetStart(int), a double[10] needs 1 + 4 + 80 =
     * 85 bytes.
     */
    public static void putArray1D(ByteBuffer writeBuffer, Object array, String idStr) {
        int skip;
        if (array instanceof byte[]) {
            writeBuffer.put((byte) 0);
            int n = ((byte[]) array).length;
            writeBuffer.putInt(n);
            writeBuffer.put((byte[]) array);
            skip = 0;//put() has already advanced the position
        } else if (array instanceof char[]) {
            writeBuffer.put((byte) 1);
            int n = ((char[]) array).length;
            writeBuffer.putInt(n);
            writeBuffer.asCharBuffer().put((char[]) array);
            skip = n * 2;
        } else if (array instanceof double[]) {
            writeBuffer.put((byte) 2);
            int n = ((double[]) array).length;
            writeBuffer.putInt(n);
            writeBuffer.asDoubleBuffer().put((double[]) array);
            skip = n * 8;
        } else if (array instanceof float[]) {
            writeBuffer.put((byte) 3);
            int n = ((float[]) array).length;
            writeBuffer.putInt(n);
            writeBuffer.asFloatBuffer().put((float[]) array);
            skip = n * 4;
        } else if (array instanceof int[]) {
            writeBuffer.put((byte) 4);
            int n = ((int[]) array).length;
            writeBuffer.putInt(n);
            writeBuffer.asIntBuffer().put((int[]) array);
            skip = n * 4;
        } else if (array instanceof long[]) {
            writeBuffer.put((byte) 5);
            int n = ((long[]) array).length;
            writeBuffer.putInt(n);
            writeBuffer.asLongBuffer().put((long[]) array);
            skip = n * 8;
        } else if (array instanceof short[]) {
            writeBuffer.put((byte) 6);
            int n = ((short[]) array).length;
            writeBuffer.putInt(n);
            writeBuffer.asShortBuffer().put((short[]) array);
            skip = n * 2;
        } else if (array instanceof String[]) {
            writeBuffer.put((byte) 7);
            String[] strs = (String[]) array;
            writeBuffer.putInt(strs.length);
            for (int i = 0; i < strs.length; i++) {
                putString(writeBuffer, strs[i]);
            }
            return;//No need to skip as putString() will have advanced the writeBuffer's position
        } else {
            throw new RuntimeException("Error " + idStr + ": Unknown 1D array type '" + array.getClass().getCanonicalName() + "'");
        }

        //NOTE: The above calls to writeBuffer.asFooBuffer() do not appear to automatically
        //advance the position of writeBuffer, so we do that manually here
        writeBuffer.position(writeBuffer.position() + skip);
    }

    /**
     * Allows you to associate some object to a CommsLine for book keeping</p>
     */
    public void attach(Object attachment) {
        this.attachment = attachment;
    }

    public Object getAttachment() {
        return this.attachment;
    }

    public boolean isConnected() {
        // A line without a channel counts as not connected.
        return sockChan == null ? false : sockChan.isConnected();
    }

    /**
     * "specialPacket" should have 4 bytes at byte[0] encoding the size (see packetStart())</p>
     */
    public void addSpecialWrite(ByteBuffer specialPacket) {
        // The duplicate shares content but has its own position and limit. The caller's buffer is
        // therefore left as it is, and the same packet can be queued on several lines.
        ByteBuffer ourPacket = specialPacket.duplicate();
        // The check expects the limit at the packet end, and flip then sets the limit to the
        // current position. The caller must therefore leave the position at the end too, e.g. a
        // buffer of exactly n + 4 bytes filled completely. A buffer already flipped to position 0
        // would be queued empty.
        if (pedanticChecks && ourPacket.getInt(0) != ourPacket.limit() - 4) {
            throw new RuntimeException("addSpecialWrite() called with packet whos size (first 4 bytes) does not match the ByteBuffer's limit()");
        }

        ourPacket.flip();

        writeQueue.add(ourPacket);
        commsMan.notifyOutboundPacketWaiting(this);
    }

    /**
     * Inverse of objectToData, using Java serialization. The object's classes must be loadable on
     * this side, otherwise ClassNotFoundException is thrown.
     */
    public static Object dataToObject(byte[] objectData) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bin = new ByteArrayInputStream(objectData);
        ObjectInputStream oin = new ObjectInputStream(bin);
        return oin.readObject();
    }

    /**
     * Returns the serialized bytes of obj, which must be Serializable, else
     * NotSerializableException, an IOException, is thrown.
     */
    public static byte[] objectToData(Object obj) throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oout = new ObjectOutputStream(bout);
        oout.writeObject(obj);
        return bout.toByteArray();
    }
}
