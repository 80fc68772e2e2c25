package io.proton.common.object;

/** One uploaded part: its number in the upload, its size in bytes and its ETag. */
public record Part(int num, long size, String eTag) {}
