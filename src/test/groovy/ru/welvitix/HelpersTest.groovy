/*
 * Unit tests that build a throwaway JGit repository in a JUnit temporary folder, tag it, and check
 * the tags and versions that TagHelper, VersionHelper, WelvitixTagHelper and GitHelper hand back.
 * Each test builds its own repository through repoWithTags, so tags never carry over from one test
 * to the next.
 */
package ru.welvitix

import org.eclipse.jgit.api.Git
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class HelpersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /**
     * The commit comes before tagging because a tag is put on HEAD, and an empty repository has no
     * HEAD yet.
     */
    private Git repoWithTags(String... tags) {
        def git = Git.init().setDirectory(tmp.newFolder()).call()
        git.commit().setMessage("one").call()
        tags.each { git.tag().setName(it).call() }
        return git
    }

    @Test
    void prefixesKeepTheirTagsApart() {
        // The unprefixed 3.0.0 and welvitix_2.0.0 must not raise the frendi major, and the frendi
        // test_ tag must match no version pattern. A prefix with no tags at all is expected to
        // start from 1.0.0, so its patch raise gives 1.0.1.rc0.
        def repo = repoWithTags("frendi_1.2.3", "welvitix_2.0.0", "3.0.0", "frendi_test_20261224120000").repository
        def frendi = new TagHelper(repo, "frendi_")
        assert frendi.rcTagWithIncrementedPatch == "frendi_1.2.4.rc0"
        assert frendi.RCTagWithIncrementedMajor == "frendi_2.0.0.rc0"
        assert new TagHelper(repo, "welvitix_").RCTagWithIncrementedMinor == "welvitix_2.1.0.rc0"
        assert new TagHelper(repo, "other_").rcTagWithIncrementedPatch == "other_1.0.1.rc0"
    }

    @Test
    void versionsAndRcNumbersOrderAsNumbers() {
        // As strings, 1.9.3 sorts above 1.10.0 and rc9 above rc10, so these results hold only if
        // parts compare as numbers. The patch raise starts from release 1.10.0, and the RC raise
        // goes from rc10 to rc11.
        def repo = repoWithTags("frendi_1.9.3", "frendi_1.10.0", "frendi_1.10.1.rc9", "frendi_1.10.1.rc10").repository
        def frendi = new TagHelper(repo, "frendi_")
        assert frendi.rcTagWithIncrementedPatch == "frendi_1.10.1.rc0"
        assert frendi.increaseRCCTag() == "frendi_1.10.1.rc11"
        assert frendi.releaseTag() == "frendi_1.10.1"
    }

    @Test
    void noRcTagToRaiseOrRelease() {
        def frendi = new TagHelper(repoWithTags("frendi_1.2.3").repository, "frendi_")
        // The assert false throws AssertionError, which the catch does not take, so the loop fails
        // only when a call returns instead of throwing.
        for (Closure call : [{ frendi.increaseRCCTag() }, { frendi.releaseTag() }]) {
            try {
                call()
                assert false
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    @Test
    void versionNameIsTheHighestTagAndReleaseRanksAboveItsRcs() {
        def git = repoWithTags("frendi_1.2.3", "frendi_1.2.4.rc1")
        def calendar = new GregorianCalendar(2026, Calendar.DECEMBER, 23, 19, 45)
        def version = new VersionHelper(new TagHelper(git.repository, "frendi_"), calendar)
        // Minutes are dropped, since the version code holds only the calendar's yyMMddHH digits.
        assert version.versionCode == 26122319
        assert version.versionName == "1.2.4.rc1"
        git.tag().setName("frendi_1.2.4").call()
        assert version.versionName == "1.2.4"
        // welvitix_ has no tags here, so VersionHelper takes its fallback.
        assert new VersionHelper(new TagHelper(git.repository, "welvitix_"), calendar).versionName == "1.0.0"
    }

    @Test
    void welvitixTagHelperRaisesAndReleasesDateTags() {
        def repo = repoWithTags("26.1.015.rc0", "26.1.015.rc3").repository
        def time = new GregorianCalendar(2026, Calendar.DECEMBER, 24).timeInMillis
        def helper = new WelvitixTagHelper(repo, time)
        // The new RC is expected to take its third part from the given time in MMdd form, while
        // the raise and release work on the highest existing RC, rc3.
        assert helper.newWelvitixRcVersion() == "26.1.1224.rc0"
        assert helper.increaseWelvitixRcVersion() == "26.1.015.rc4"
        assert helper.newWelvitixReleaseVersion() == "26.1.015"
    }

    @Test
    void removeTagAndPushWithoutLogin() {
        def git = repoWithTags("frendi_1.2.3")
        def gitHelper = new GitHelper(git.repository)
        gitHelper.removeTag("frendi_1.2.3")
        assert git.repository.tags.isEmpty()
        try {
            gitHelper.pushTags("", "pass")
            assert false
        } catch (IllegalArgumentException ignored) {
        }
    }
}
