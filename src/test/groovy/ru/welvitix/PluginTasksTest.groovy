/*
 * End-to-end tests that run a gradle process on the app build script inside a new scratch
 * repository. The -D option points the build at a local bare repository, so the tests can read
 * pushed tags back from that bare repository. Each test gets its own directory named by
 * System.nanoTime, so runs never share tags.
 */
package ru.welvitix

import org.eclipse.jgit.api.Git
import org.junit.Before
import org.junit.Test

/**
 * Runs Debian's gradle on the stand-in app build in a scratch repository under target/ whose
 * origin is a local bare repository.
 */
class PluginTasksTest {
    private File repoDir
    private File origin

    @Before
    void scratchRepository() {
        // The path is made absolute because the gradle process runs with repoDir as its working
        // directory.
        def dir = new File("target/scratch/" + System.nanoTime()).absoluteFile
        origin = new File(dir, "origin.git")
        Git.init().setBare(true).setDirectory(origin).call()
        repoDir = new File(dir, "repo")
        def git = Git.init().setDirectory(repoDir).call()
        git.commit().setMessage("one").call()
        // The testers-group test expects this branch name to pick the seamless-testers group.
        git.checkout().setCreateBranch(true).setName("develop_seamless").call()
        ["frendi_1.2.3", "welvitix_2.0.0", "frendi_1.2.4.rc1"].each { git.tag().setName(it).call() }
    }

    private String gradle(String... args) {
        def command = ["gradle", "--no-daemon", "-q", "-b", new File("stubs/app/build.gradle").absolutePath,
                       "-Dversioning.origin.url=" + origin.path] + args.toList()
        // Reading all output before waitFor keeps the child from stalling on a full pipe, and
        // stderr is merged in so that failures show in the assertions.
        def process = new ProcessBuilder(command).directory(repoDir).redirectErrorStream(true).start()
        def output = process.inputStream.text
        process.waitFor()
        return output
    }

    @Test
    void preBuildGetsBothVersions() {
        def output = gradle("preBuild")
        def code = new Date().format("yyMMdd")
        // The hour is matched loosely because it may change during the run.
        assert output =~ /frendi ${code}\d\d 1\.2\.4\.rc1/
        assert output =~ /welvitix ${code}\d\d 2\.0\.0/
    }

    @Test
    void taggingTasksPushTheirTagsToOrigin() {
        // The tasks run in order in one build. The frendi RC raise therefore works on the
        // 2.0.0.rc0 just made, giving rc1, and the welvitix release strips 2.1.0.rc0.
        gradle("nextFrendiPatchRcVersion", "nextWelvitixMinorRcVersion", "nextFrendiMajorRcVersion",
                "increaseFrendiRcVersion", "releaseWelvitix", "createFrendiTag")
        def pushed = Git.open(origin).repository.tags.keySet()
        assert pushed.containsAll(["frendi_1.2.4.rc0", "welvitix_2.1.0.rc0", "frendi_2.0.0.rc0",
                                   "frendi_2.0.0.rc1", "welvitix_2.1.0"])
        assert pushed.any { it ==~ /frendi_test_\d{14}/ }
    }

    @Test
    void testersGroupOrBuildOwnerEmail() {
        assert gradle("setTestGroupOrBuildOwnerEmail").contains("testersGroup - seamless-testers")
        Git.open(repoDir).checkout().setCreateBranch(true).setName("feature").call()
        assert gradle("setTestGroupOrBuildOwnerEmail", "-Pbuild_owner_email=owner@example.com")
                .contains("buildOwnerEmail - owner@example.com")
    }
}
