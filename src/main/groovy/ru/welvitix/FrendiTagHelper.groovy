/*
 * Reads tag names from a JGit Repository and treats those shaped like major.minor.patch,
 * optionally followed by .rcN, as versions. Stable tags are gathered and sorted numerically to
 * find the newest release, which then seeds a new RC tag with one version part raised. Separate
 * paths sort RC tags to raise the RC counter or pick the highest tag of either kind. Each query
 * reads the repository's tag map again, and sorting relies on compareRelaseTags, with getRcValue
 * breaking ties between equal versions.
 */
package ru.welvitix

import org.eclipse.jgit.lib.Repository

/**
 * Class with some methods for working with tags in the repository.
 * Any appropriate tag for tags that matches the pattern: 1.0.0 or 1.0.0.rc0
 */
class FrendiTagHelper {
    private final Repository gitRepo

    FrendiTagHelper(gitRepo) {
        this.gitRepo = gitRepo
    }

    /**
     * Method to get all tags in a repository.
     *
     * @return collection with all tags.
     */
    Set<String> getTags() {
        // The keys of the repository's tag map are the tag names, so only names are compared and
        // the refs they point to are ignored.
        return gitRepo.tags.keySet()
    }

    /**
     * Method to get the last stable tag from the repository.
     *
     * @return the latest stable tag, or 1.0.0 if there is none
     */
    String getLastFrendyReleaseTag() {
        List frendyReleaseTagList = new ArrayList<String>()
        fillTags(frendyReleaseTagList)
        if (frendyReleaseTagList.isEmpty()) {
            // This fallback gives the increment methods a base when no stable tag exists yet, so a
            // patch bump then yields 1.0.1.rc0.
            return "1.0.0"
        } else {
            return findLastTag(frendyReleaseTagList)
        }
    }

    /**
     * Method to get the next release tag by incrementing the version.
     * For example, there are tags: 1.0.1, 1.2.0, 2.0.2.
     * For the last (2.0.2) -> result will be 2.0.3.rc0
     *
     * @return next release tag with incremented patch version.
     */
    String getFrendyRcTagWithIncrementedPatch() {
        return getFrendyRcTagWithIncrementedPart(2)
    }

    /**
     * @see #getFrendyRcTagWithIncrementedPatch()
     */
    String getFrendyRCTagWithIncrementedMinor() {
        return getFrendyRcTagWithIncrementedPart(1)
    }

    /**
     * @see #getFrendyRcTagWithIncrementedPatch()
     */
    String getFrendyRCTagWithIncrementedMajor() {
        return getFrendyRcTagWithIncrementedPart(0)
    }

    /**
     * Takes the last RC tag and increases its RC number by 1. For example, for the tag 1.1.2.rc0 the result
     * is 1.1.2.rc1.
     *
     * @return new incremented RC tag
     */
    String increaseFrendiRCCTag() {
        List lastVersionRcTags = new ArrayList<String>()

        def allTags = getTags()
        allTags.forEach({ it ->
            if (it =~ /^\d+.\d+.\d{1,2}.rc/) {
                lastVersionRcTags.add(it)
            }
        })

        // Equal versions are ordered by RC number as an integer, so 1.1.2.rc10 sorts after
        // 1.1.2.rc9, which plain string order would not do.
        Comparator<? super String> stringComparator = { String o1, String o2 ->
            def compareReleaseTag = compareRelaseTags(o1, o2)
            if (compareReleaseTag != 0) {
                return compareReleaseTag
            } else {
                def firstRcValue = getRcValue(o1)
                def secondRcValue = getRcValue(o2)
                return firstRcValue.equals(secondRcValue) ? 0 : (firstRcValue > secondRcValue ? 1 : -1)
            }
        }

        lastVersionRcTags.sort(stringComparator)
        // After the ascending sort the last element is the highest RC tag; at least one RC tag
        // must exist, because get(-1) throws on an empty list.
        def lastTag = lastVersionRcTags.get(lastVersionRcTags.size() - 1)
        def newRcValue = getRcValue(lastTag) + 1
        // Only the .rcN suffix is rewritten, for example 1.1.2.rc9 becomes 1.1.2.rc10.
        return lastTag.replaceAll(".rc\\d+", ".rc${newRcValue}")
    }

    String getLastTag() {
        // The pattern accepts both stable tags with a one- or two-digit patch and RC tags.
        return getLastTag(/^\d+.\d+.(\d{1,2}$|\d{1,2}.rc)/)
    }

    /**
     * Returns the highest tag matching the pattern; for equal versions a tag without RC ranks above RC tags.
     */
    String getLastTag(String pattern) {
        List matchingTags = new ArrayList<String>()

        def allTags = getTags()
        allTags.forEach({ it ->
            if(it =~ pattern) {
                matchingTags.add(it)
            }
        })

        Comparator<? super String> stringComparator = { String o1, String o2 ->
            def compareReleaseTag = compareRelaseTags(o1, o2)
            if (compareReleaseTag != 0) {
                return compareReleaseTag
            } else {
                // When o1 has no rc it ranks above o2, so 1.2.0 sorts after 1.2.0.rc4 and becomes
                // the result.
                if (!o1.contains("rc")) return 1
                if (!o2.contains("rc")) return -1

                def firstRcValue = getRcValue(o1)
                def secondRcValue = getRcValue(o2)
                return firstRcValue.equals(secondRcValue) ? 0 : (firstRcValue > secondRcValue ? 1 : -1)
            }
        }

        matchingTags.sort(stringComparator)
        // The list must be non-empty, as in increaseFrendiRCCTag.
        return matchingTags.get(matchingTags.size() - 1)
    }

    private def fillTags(def frendyReleaseTagList) {
        getTags().forEach({ it ->
            if (it =~ /^\d+.\d+.\d{1,2}$/) {
                frendyReleaseTagList.add(it)
            }
        })
    }

    private String findLastTag(List<String> frendyReleaseTagList) {
        Comparator<? super String> stringComparator = { String o1, String o2 ->
            compareRelaseTags(o1, o2)
        }

        frendyReleaseTagList.sort(stringComparator)

        return frendyReleaseTagList.get(frendyReleaseTagList.size() - 1)
    }

    /**
     * Parts are compared as numbers: 1.10.0 against 1.9.3 gives a positive result because 10 > 9.
     * All three leading parts are parsed before any of them is used, so both tags need three
     * numeric leading parts. An .rcN suffix is ignored here.
     */
    static int compareRelaseTags(String t1, String t2) {
        def split1 = t1.split("\\.")
        def split2 = t2.split("\\.")

        def compareMajor = compareValues(split1[0], split2[0])
        def compareMinor = compareValues(split1[1], split2[1])
        def comparePatch = compareValues(split1[2], split2[2])

        if (compareMajor != 0) return compareMajor

        if (compareMinor != 0) return compareMinor

        if (comparePatch != 0) return comparePatch

        return 0
    }

    static int getRcValue(String tag) {
        // This takes the first rc followed by digits, then its digits, so 1.1.2.rc12 gives 12. The
        // tag must contain such a segment, because find returns null otherwise.
        return Integer.valueOf(tag.find("rc\\d+").find("\\d+"))
    }

    /**
     * part is the index in the split version: 0 is major, 1 is minor, 2 is patch. For a last
     * release of 2.3.4, part 1 gives 2.4.0.rc0 and part 0 gives 3.0.0.rc0.
     */
    private String getFrendyRcTagWithIncrementedPart(int part) {
        String lastTag = getLastFrendyReleaseTag()
        def versionParts = lastTag.split("\\.")
        versionParts[part] = String.valueOf(Integer.valueOf(versionParts[part]) + 1)
        def major = versionParts[0]
        def minor = versionParts[1]
        def patch = versionParts[2]

        // The parts below the raised one are reset to 0, so the new version starts cleanly above
        // the old one.
        if (part == 1) {
            patch = "0"
        }

        if (part == 0) {
            patch = "0"
            minor = "0"
        }

        return "${major}.${minor}.${patch}.rc0"
    }

    private static int compareValues(String v1, String v2) {
        def int1 = Integer.valueOf(v1)
        def int2 = Integer.valueOf(v2)

        // Both strings must be decimal integers, because Integer.valueOf throws on anything else,
        // such as an rc suffix.
        return int1.equals(int2) ? 0 : Integer.compare(int1, int2)
    }
}
