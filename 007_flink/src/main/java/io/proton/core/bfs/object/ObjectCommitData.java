package io.proton.core.bfs.object;

import io.proton.common.object.Part;

import java.util.List;

/** What the metadata service needs to complete a multipart upload as a file. */
public record ObjectCommitData(String key, String uploadId, List<Part> parts) {}
