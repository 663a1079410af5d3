/*
 * Gives an app build its version code, the date and hour of the given Calendar as yyMMddHH, and
 * its version name, the highest version tag of the helper's prefix.
 */
package ru.welvitix

class VersionHelper {
    private final TagHelper tagHelper
    private final Calendar calendar

    VersionHelper(TagHelper tagHelper, Calendar calendar) {
        this.tagHelper = tagHelper
        this.calendar = calendar
    }

    Integer getVersionCode() {
        return Integer.valueOf(calendar.format("yyMMddHH"))
    }

    String getVersionName() {
        try {
            return tagHelper.lastTag
        } catch (IndexOutOfBoundsException ignored) {
            // no version tag of this prefix yet: FrendiTagHelper's fallback 1.0.0
            return tagHelper.lastFrendyReleaseTag
        }
    }
}
