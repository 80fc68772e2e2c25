package io.proton.flink.writer;

import io.proton.common.object.Part;

import java.util.List;

import javax.annotation.Nullable;

import org.apache.flink.core.fs.RecoverableWriter.ResumeRecoverable;

/**
 * A point to resume or commit a multipart upload from: the parts uploaded so far and their byte
 * count, and the buffered tail, stored as an object of its own under tailKey. A point to commit
 * has no tail.
 */
public record MultipartRecoverable(
    String key,
    String uploadId,
    List<Part> parts,
    long numBytesInParts,
    @Nullable String tailKey,
    long tailLength)
    implements ResumeRecoverable {}
