package cn.synoza.oos.server.count;

/** The storage usage that one operation added, object by object (Utils.pinStorage). */
public class Pin {
    public long objects;
    public long size;

    public synchronized void add(PinData pinData) {
        objects++;
        size += pinData.size;
    }
}
