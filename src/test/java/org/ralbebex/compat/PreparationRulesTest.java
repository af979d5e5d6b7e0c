/*
 * Rules under the launcher's preparation: free-space checks, the preparation lock, the staged
 * deployment transaction and the handling of unfinished containers.
 */
package org.ralbebex.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sizes are passed in bytes, and free space comes before the resource total in each call.
 */
public class PreparationRulesTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private static final long MIB = 1024L * 1024L;
    /**
     * A well-formed lowercase hex digest that commit accepts, unlike "not-a-digest".
     */
    private static final String MARKER = "1eb1f0b74411f7056b1c0afc36ec798f78d281f14ee5b3f19637a1bf2c672fef";

    @Test public void storageReservesAndRoundsMessages() throws Exception {
        // At 100 MiB of resources exactly 228 MiB free passes. One byte more needs 228 MiB plus a
        // byte, which the message rounds up to 229 MiB.
        StoragePreflight.requireGameDeployment(228 * MIB, 100 * MIB);
        assertEquals("准备游戏资源至少需要 229 MiB 可用空间，当前 228 MiB。", assertThrows(IOException.class,
                () -> StoragePreflight.requireGameDeployment(228 * MIB, 100 * MIB + 1)).getMessage());
        // A fresh image needs more headroom: 868 MiB free passes for 100 MiB of resources, and one
        // byte less fails.
        StoragePreflight.requireFreshImage(868 * MIB, 100 * MIB);
        assertThrows(IOException.class, () -> StoragePreflight.requireFreshImage(868 * MIB - 1, 100 * MIB));
        // A negative total is refused with its own message even when free space is unlimited.
        assertEquals("资源总大小无效", assertThrows(IOException.class,
                () -> StoragePreflight.requireGameDeployment(Long.MAX_VALUE, -1)).getMessage());
        // Totals above 128 GiB are refused no matter how much space is free.
        assertThrows(IOException.class, () -> StoragePreflight.requireGameDeployment(Long.MAX_VALUE, 128L * 1024 * MIB + 1));
    }

    @Test public void lockIsExclusiveAndClaimedOnce() throws Exception {
        File root = temp.newFolder();
        try (PreparationLock lock = PreparationLock.acquire(root)) {
            // A second acquire on the same root fails while the first lock is still open.
            assertThrows(IOException.class, () -> PreparationLock.acquire(root));
            // The claim returns the canonical root path and can be made once per lock; a second
            // claim fails.
            assertEquals(root.getCanonicalFile().toPath(), lock.claimDeploymentDirectory());
            assertThrows(IOException.class, lock::claimDeploymentDirectory);
        }
        // Closing releases the lock, so the same root can be acquired again.
        PreparationLock.acquire(root).close();
        // The lock file's own path is not accepted as a root.
        assertThrows(IOException.class, () -> PreparationLock.acquire(new File(root, "ralbebex-preparation.lock")));
    }

    @Test public void transactionPublishesOnceAndCleansUp() throws Exception {
        File root = temp.newFolder().getCanonicalFile();
        File game = new File(root, "ralbebex-game");
        // A leftover stage directory with old content stands in for an earlier run that stopped
        // partway.
        assertTrue(new File(root, "ralbebex-resource-stage-v2/old").mkdirs());
        try (DeploymentTransaction transaction = DeploymentTransaction.prepare(root.toPath())) {
            // prepare hands out an empty stage, so stale files never reach the published game.
            assertEquals(0, transaction.directory().list().length);
            Files.write(new File(transaction.directory(), "game.exe").toPath(), new byte[]{1});
            // Commit checks the digest format first and refuses a target other than the root's
            // ralbebex-game directory.
            assertThrows(IOException.class, () -> transaction.commit(game, "not-a-digest"));
            assertThrows(IOException.class, () -> transaction.commit(new File(root, "other"), MARKER));
            transaction.commit(game, MARKER);
            // After one successful publish the transaction refuses any further commit.
            assertThrows(IOException.class, () -> transaction.commit(game, MARKER));
        }
        // The published directory carries a marker file holding the digest and a trailing newline.
        assertEquals(MARKER + "\n", new String(Files.readAllBytes(new File(game, ".ralbebex-deployment").toPath())));
        assertTrue(new File(game, "game.exe").isFile());
        // An existing game directory is kept, and the unpublished stage removed on close.
        try (DeploymentTransaction transaction = DeploymentTransaction.prepare(root.toPath())) {
            // Publishing never replaces an existing game directory; closing without a publish
            // still deletes the stage.
            assertThrows(IOException.class, () -> transaction.commit(game, MARKER));
        }
        assertFalse(new File(root, "ralbebex-resource-stage-v2").exists());
    }

    @Test public void unfinishedContainersAreMovedAsideAndPublishedOnesVerified() throws Exception {
        File root = temp.newFolder();
        // With an empty root and zero containers expected, nothing is moved and zero is returned.
        assertEquals(0, ContainerPreparation.preserveUnpublished(root, 0));
        assertThrows(IOException.class, () -> ContainerPreparation.preserveUnpublished(root, 1));
        File home = new File(root, "imagefs/home");
        // xuser-1 gets a .container file and counts as published; xuser-2 has none and counts as
        // unfinished.
        assertTrue(new File(home, "xuser-1").mkdirs() && new File(home, "xuser-2").mkdirs());
        Files.write(new File(home, "xuser-1/.container").toPath(), "{}".getBytes());
        // Expecting more published containers than exist, two or three here, is refused.
        assertThrows(IOException.class, () -> ContainerPreparation.preserveUnpublished(root, 2));
        assertThrows(IOException.class, () -> ContainerPreparation.preserveUnpublished(root, 3));
        // xuser-2 is moved aside into ralbebex-unfinished-containers under a name starting
        // "xuser-2-", rather than deleted.
        assertEquals(1, ContainerPreparation.preserveUnpublished(root, 1));
        assertFalse(new File(home, "xuser-2").exists());
        assertTrue(new File(root, "ralbebex-unfinished-containers").list()[0].startsWith("xuser-2-"));
        ContainerPreparation.verifyPublished(root, 1);
        // An empty .container file fails verification, so a published container must have content.
        Files.write(new File(home, "xuser-1/.container").toPath(), new byte[0]);
        assertThrows(IOException.class, () -> ContainerPreparation.verifyPublished(root, 1));
        Files.write(new File(home, "xuser-1/.container").toPath(), "{}".getBytes());
        // A directory name outside the xuser-N pattern, such as xuser-01, makes the scan refuse
        // even when zero containers are expected.
        assertTrue(new File(home, "xuser-01").mkdirs());
        assertThrows(IOException.class, () -> ContainerPreparation.preserveUnpublished(root, 0));
    }
}
