package com.velvatra.core.payload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import com.velvatra.core.proto.ProtoWriter;

/**
 * Gzip body encoder.
 *
 * <p>Compresses the body and appends a string field holding its MD5 hex digest. The digest covers
 * the seed (if any) followed by the body bytes.
 */
public final class GzipBodyEncoder {

    /**
     * Compresses the body and returns gzip bytes including the digest field.
     * When {@code seed} is not null the digest is {@code md5(seed + body_pb)}.
     */
    public static byte[] encodeGzip(PayloadBody body, String seed) throws IOException {
        ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(rawOut);
        // The seed enters the digest before any body bytes, so the result is md5(seed + body). A
        // null seed leaves only the body.
        Md5Digest digest = new Md5Digest();
        if (seed != null) {
            digest.update(Md5Digest.toUtf8Bytes(seed));
        }
        OutputStream tee = new TeeOutputStream(gzip, new DigestTapStream(digest));
        body.writeTo(new ProtoWriter(tee));
        String sign = digest.finish();
        // The sign field is written to gzip only, after finish, so the digest never covers itself.
        new ProtoWriter(gzip).writeString(body.getType(), sign);
        // Close writes the gzip trailer. It must come before toByteArray, or the output is cut
        // short.
        gzip.close();
        return rawOut.toByteArray();
    }
}
