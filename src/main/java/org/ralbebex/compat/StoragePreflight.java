/*
 * Refuses setup work that would not fit in free space: both public checks call require() with
 * different reserves and throw an IOException with a Chinese message when space falls short. A
 * fresh image needs 768 MiB (640 + 128) above the resources, and a deployment alone needs 128 MiB.
 */
package org.ralbebex.compat;

import java.io.IOException;

/**
 * Checks free space before initializing a fresh image or deploying game
 * resources, keeping a reserve on top of the resource size.
 */
final class StoragePreflight {
    private static final long MIB = 1024L * 1024L;
    /**
     * Capping resources at 128 GiB and rejecting negatives keeps resourceBytes + reserve far from
     * long overflow.
     */
    private static final long MAX_RESOURCES = 128L * 1024L * MIB;
    private static final long IMAGE_RESERVE = 640L * MIB;
    private static final long DEPLOYMENT_RESERVE = 128L * MIB;

    private StoragePreflight() {}

    static void requireFreshImage(long availableBytes, long resourceBytes)
            throws IOException {
        require(availableBytes, resourceBytes, IMAGE_RESERVE + DEPLOYMENT_RESERVE,
                "初始化兼容环境和游戏资源");
    }

    static void requireGameDeployment(long availableBytes, long resourceBytes)
            throws IOException {
        require(availableBytes, resourceBytes, DEPLOYMENT_RESERVE,
                "准备游戏资源");
    }

    private static void require(long availableBytes, long resourceBytes,
                                long reserveBytes, String operation)
            throws IOException {
        if (resourceBytes < 0 || resourceBytes > MAX_RESOURCES) {
            throw new IOException("资源总大小无效");
        }
        long required = resourceBytes + reserveBytes;
        if (availableBytes < required) {
            // Required space is rounded up and available space rounded down to whole MiB, with
            // negatives shown as 0; 100 MiB plus one byte for a deployment needs 228 MiB plus one
            // byte, reported as 229 MiB.
            throw new IOException(operation + "至少需要 "
                    + ((required + MIB - 1) / MIB) + " MiB 可用空间，"
                    + "当前 " + Math.max(0, availableBytes) / MIB + " MiB。");
        }
    }
}
