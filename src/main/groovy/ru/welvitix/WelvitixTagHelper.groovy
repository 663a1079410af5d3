/*
 * Derives Welvitix version strings from a fixed timestamp and from the repository's rc tags. The
 * increase and release methods both use getLastRcTag, which orders tags by FrendiTagHelper's
 * release comparison and then by rc value.
 */
package ru.welvitix

import org.eclipse.jgit.lib.Repository

class WelvitixTagHelper {

    private final Repository gitRepo
    private final long currTime

    WelvitixTagHelper(Repository gitRepo, long currTime) {
        this.gitRepo = gitRepo
        this.currTime = currTime
    }

    /**
     * Сформировать версию rc для новой ветки rc
     *
     * Первое число версии - это двузначный год.
     *
     * @return Версия rc
     *  */
    String newWelvitixRcVersion() {
        def calendar = Calendar.getInstance()
        calendar.setTimeInMillis currTime
        def year = calendar.get(Calendar.YEAR).toString()
        // Calendar months start at zero, so next() turns them into 1 to 12.
        def month = calendar.get(Calendar.MONTH).next().toString()
        if (month ==~ "\\d") {
            month = "0${month}"
        }
        def day = calendar.get(Calendar.DAY_OF_MONTH).toString()

        return "${year.substring(2)}.${month.find("\\d")}.${Integer.valueOf(month.find("\\d{2}"))}${day}.rc0"
    }

    /**
     * Инкрементировать rc значение последнего rc тега
     *
     * @return Версия rc
     */
    String increaseWelvitixRcVersion() {
        String lastRcTag = getLastRcTag()
        // The first three parts are kept and the suffix is rebuilt from getRcValue plus one.
        def split = lastRcTag.split("\\.")
        def rcValue = FrendiTagHelper.getRcValue lastRcTag
        rcValue++
        return split[0] + "." + split[1] + "." + split[2] + ".rc" + rcValue
    }

    private String getLastRcTag() {
        // Only tags shaped like two digits, one digit, three digits and an rc number are kept;
        // with none, the index below is -1 and get fails.
        def sortedRcTagList = gitRepo.tags.keySet()
                .findAll { it =~ "^\\d{2}.\\d.\\d{3}.rc\\d+\$" }
                .sort { a, b ->
            def compareReleaseTag = FrendiTagHelper.compareRelaseTags(a, b)
            if (compareReleaseTag != 0) {
                return compareReleaseTag
            }
            def firstRcValue = FrendiTagHelper.getRcValue(a)
            def secondRcValue = FrendiTagHelper.getRcValue(b)

            if (firstRcValue.equals(secondRcValue))
                0
            else if (firstRcValue > secondRcValue) {
                1
            } else -1
        }

        return sortedRcTagList.get(sortedRcTagList.size() - 1)
    }

    String newWelvitixReleaseVersion() {
        // Strips the rc suffix, so "24.1.015.rc3" becomes "24.1.015".
        return getLastRcTag().replaceAll(".rc\\d+", "")
    }
}
