/*
 * FrendiTagHelper's tag logic for one product: it sees only the repository's tags that start with
 * the prefix, with the prefix taken off, and puts the prefix back in front of every tag it hands
 * out, so the tags of different products never mix.
 */
package ru.welvitix

import org.eclipse.jgit.lib.Repository

class TagHelper extends FrendiTagHelper {
    private final String prefix

    TagHelper(Repository gitRepo, String prefix) {
        super(gitRepo)
        this.prefix = prefix
    }

    @Override
    Set<String> getTags() {
        return super.getTags().findAll { it.startsWith(prefix) }.collect { it.substring(prefix.length()) } as Set
    }

    String increaseRCCTag() {
        return prefix + increaseFrendiRCCTag()
    }

    String getRcTagWithIncrementedPatch() {
        return prefix + frendyRcTagWithIncrementedPatch
    }

    String getRCTagWithIncrementedMinor() {
        return prefix + frendyRCTagWithIncrementedMinor
    }

    String getRCTagWithIncrementedMajor() {
        return prefix + frendyRCTagWithIncrementedMajor
    }

    /**
     * The highest RC tag with its .rcN taken off, as in WelvitixTagHelper.newWelvitixReleaseVersion.
     */
    String releaseTag() {
        return prefix + getLastTag(/^\d+.\d+.\d{1,2}.rc/).replaceAll(".rc\\d+", "")
    }

    /**
     * A tag that marks a test build; no version pattern matches it.
     */
    String testTag() {
        return prefix + "test_" + new Date().format("yyyyMMddHHmmss")
    }
}
