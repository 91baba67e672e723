package com.obroria.tools.encoding;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/** Holds the whole content of a stream as bytes. */
public class EncodingManager {
private byte[] bytes;

/** Reads instr to its end; a failed read leaves no bytes. */
public EncodingManager(InputStream instr) {
    try { bytes = instr.readAllBytes(); }
    catch (IOException ex) { bytes = new byte[0]; }
    }

public ByteBuffer getByteBuffer() { return ByteBuffer.wrap(bytes); }
}
