package io.proton.common.object;

/** A started multipart upload of one key. */
public record MultipartUpload(String key, String uploadId) {}
