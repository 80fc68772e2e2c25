/*
 * Writes a MultipartRecoverable with DataOutputStream in one fixed order: key, upload ID, part
 * count, then each part's number, size and ETag, then the byte count in parts, a flag for the tail
 * key, the tail key if present, and the tail length. deserialize reads the fields in exactly that
 * order, so changing the layout would leave bytes written as version 1 unreadable.
 */
package io.proton.flink.writer;

import io.proton.common.object.Part;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/** Serves both the resume and the commit points. */
public class MultipartRecoverableSerializer
    implements SimpleVersionedSerializer<MultipartRecoverable> {

  /**
   * One shared instance serves as both the commit serializer and the resume serializer of
   * RecoverableWriter.
   */
  static final MultipartRecoverableSerializer INSTANCE = new MultipartRecoverableSerializer();

  private static final int VERSION = 1;

  @Override
  public int getVersion() {
    return VERSION;
  }

  @Override
  public byte[] serialize(MultipartRecoverable recoverable) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // writeUTF throws UTFDataFormatException for a string whose modified UTF-8 form exceeds 65535
    // bytes, which bounds the lengths of the key, the upload ID, the ETags and the tail key.
    out.writeUTF(recoverable.key());
    out.writeUTF(recoverable.uploadId());
    out.writeInt(recoverable.parts().size());
    for (Part part : recoverable.parts()) {
      out.writeInt(part.num());
      out.writeLong(part.size());
      out.writeUTF(part.eTag());
    }
    out.writeLong(recoverable.numBytesInParts());
    // writeUTF cannot take null, so a presence flag goes before the optional tail key.
    out.writeBoolean(recoverable.tailKey() != null);
    if (recoverable.tailKey() != null) {
      out.writeUTF(recoverable.tailKey());
    }
    out.writeLong(recoverable.tailLength());
    out.flush();
    return bytes.toByteArray();
  }

  @Override
  public MultipartRecoverable deserialize(int version, byte[] serialized) throws IOException {
    // Any other number, such as 2, is refused, as the writer test checks.
    if (version != VERSION) {
      throw new IOException("Unrecognized version or corrupt state: " + version);
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(serialized));
    String key = in.readUTF();
    String uploadId = in.readUTF();
    int numParts = in.readInt();
    // A negative count read from damaged bytes makes the ArrayList constructor throw
    // IllegalArgumentException.
    List<Part> parts = new ArrayList<>(numParts);
    for (int i = 0; i < numParts; i++) {
      parts.add(new Part(in.readInt(), in.readLong(), in.readUTF()));
    }
    long numBytesInParts = in.readLong();
    String tailKey = in.readBoolean() ? in.readUTF() : null;
    // The tail length is read last, after the optional tail key, which matches the write order.
    return new MultipartRecoverable(
        key, uploadId, parts, numBytesInParts, tailKey, in.readLong());
  }
}
