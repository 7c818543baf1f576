package app.obvonia;

/**
 * One frame: a 4-byte big-endian type, a 4-byte length and the UTF-8 body. Type 100 registers the
 * service, 101 is a heartbeat, 102 carries a message and 103 is the service's acknowledgement.
 */
public final class Packet {
    public int type;
    public int length;
    public String body;

    @Override
    public String toString() {
        return "Packet{type=" + type + ", length=" + length + ", body=" + body + "}";
    }
}
