package io.proton.common.object;

import java.io.InputStream;
import java.util.List;
import java.util.function.Supplier;

/** Multipart uploads on one bucket of an object store; failures are unchecked. */
public interface ObjectStorage {

  MultipartUpload createMultipartUpload(String key);

  /** The stream supplier is called once per attempt and gives the part's bytes from the start. */
  Part uploadPart(
      String key, String uploadId, int partNum, Supplier<InputStream> stream, long size);

  /** Writes the object from the parts in part-number order; an empty list gives an empty object. */
  void completeUpload(String key, String uploadId, List<Part> parts);

  void abortMultipartUpload(String key, String uploadId);
}
