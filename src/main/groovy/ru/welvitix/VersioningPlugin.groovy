/*
 * Registers Gradle tasks that create and push git tags, and tasks that turn the repository's tags
 * into version numbers for the build. Each tagging task asks a TagHelper for a tag and passes it
 * to addAndPushTags. One TagHelper serves the "frendi_" prefix and the other serves "welvitix_".
 * The version task stores its results in static fields and runs before preBuild. A separate task
 * picks either a testers group or a build owner email.
 */
package ru.welvitix

import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.storage.file.FileRepositoryBuilder
import org.gradle.api.Plugin
import org.gradle.api.Project

public class VersioningPlugin implements Plugin<Project> {

    public static final String VERSIONING = "versioning"
    /**
     * The repository is located when the plugin is instantiated, and both tag helpers and the git
     * helper share it, so every task acts on the same repository.
     */
    private final Repository repository = new FileRepositoryBuilder().findGitDir().build()

    private final TagHelper frendiTagHelper = new TagHelper(repository, "frendi_")
    private final TagHelper welvitixTagHelper = new TagHelper(repository, "welvitix_")
    private final GitHelper gitHelper = new GitHelper(repository)

    /**
     * These statics keep their defaults of 0 or "" until the tasks that fill them have executed in
     * the current build, so reading them during configuration sees the defaults.
     */
    public static Integer frendiVersionCode = 0
    public static String frendiVersionName = ""
    public static String testersGroup = ""
    public static String buildOwnerEmail = ""

    public static Integer welvitixVersionCode = 0
    public static String welvitixVersionName = ""

    @Override
    void apply(Project target) {

        // The << operator appends a doLast action, so tag computation and pushing happen only when
        // the task runs, not when it is configured; every tagging task below follows this pattern.
        def increaseFrendiRcVersion = target.tasks.create("increaseFrendiRcVersion") << {
            addAndPushTags(frendiTagHelper.increaseRCCTag())
        }
        increaseFrendiRcVersion.group = VERSIONING

        def nextFrendiPatchRcVersion = target.tasks.create("nextFrendiPatchRcVersion") << {
            addAndPushTags(frendiTagHelper.rcTagWithIncrementedPatch)
        }
        nextFrendiPatchRcVersion.group = VERSIONING

        def nextFrendiMinorRcVersion = target.tasks.create("nextFrendiMinorRcVersion") << {
            addAndPushTags(frendiTagHelper.RCTagWithIncrementedMinor)
        }
        nextFrendiMinorRcVersion.group = VERSIONING

        def nextFrendiMajorRcVersion = target.tasks.create("nextFrendiMajorRcVersion") << {
            addAndPushTags(frendiTagHelper.RCTagWithIncrementedMajor)
        }
        nextFrendiMajorRcVersion.group = VERSIONING

        def releaseFrendi = target.tasks.create("releaseFrendi") << {
            addAndPushTags(frendiTagHelper.releaseTag())
        }
        releaseFrendi.group = VERSIONING

        def increaseWelvitixRcVersion = target.tasks.create("increaseWelvitixRcVersion") << {
            addAndPushTags(welvitixTagHelper.increaseRCCTag())
        }
        increaseWelvitixRcVersion.group = VERSIONING

        def nextWelvitixPatchRcVersion = target.tasks.create("nextWelvitixPatchRcVersion") << {
            addAndPushTags(welvitixTagHelper.rcTagWithIncrementedPatch)
        }
        nextWelvitixPatchRcVersion.group = VERSIONING

        def nextWelvitixMinorRcVersion = target.tasks.create("nextWelvitixMinorRcVersion") << {
            addAndPushTags(welvitixTagHelper.RCTagWithIncrementedMinor)
        }
        nextWelvitixMinorRcVersion.group = VERSIONING

        def nextWelvitixMajorRcVersion = target.tasks.create("nextWelvitixMajorRcVersion") << {
            addAndPushTags(welvitixTagHelper.RCTagWithIncrementedMajor)
        }
        nextWelvitixMajorRcVersion.group = VERSIONING

        def releaseWelvitix = target.tasks.create("releaseWelvitix") << {
            addAndPushTags(welvitixTagHelper.releaseTag())
        }
        releaseWelvitix.group = VERSIONING

        def createWelvitixTag = target.tasks.create("createWelvitixTag") << {
            addAndPushTags(welvitixTagHelper.testTag())
        }
        createWelvitixTag.group = VERSIONING

        def createFrendiTag = target.tasks.create("createFrendiTag") << {
            addAndPushTags(frendiTagHelper.testTag())
        }
        createFrendiTag.group = VERSIONING

        def getVersionCodeAndVersionName = target.tasks.create("getVersionCodeAndVersionName") << {
            // Each helper gets its own Calendar for the current time in the default locale.
            def frendiVersionHelper = new VersionHelper(frendiTagHelper, Calendar.getInstance(Locale.getDefault()))
            def welvitixVersionHelper = new VersionHelper(welvitixTagHelper, Calendar.getInstance(Locale.getDefault()))

            frendiVersionCode = frendiVersionHelper.versionCode
            frendiVersionName = frendiVersionHelper.versionName
            welvitixVersionCode = welvitixVersionHelper.versionCode
            welvitixVersionName = welvitixVersionHelper.versionName
        }
        // This dependency ensures the static version fields are filled before preBuild runs;
        // getByName throws if no preBuild task exists when the plugin is applied.
        target.tasks.getByName("preBuild").dependsOn(getVersionCodeAndVersionName)
        getVersionCodeAndVersionName.group = VERSIONING

        // Unlike the other tasks, this one is not placed in the versioning group.
        target.tasks.create("setTestGroupOrBuildOwnerEmail") << {
            testersGroup = gitHelper.getTestersGroup()
            // The email is read only when no testers group was found, and Gradle's property lookup
            // throws if build_owner_email is undefined.
            if (testersGroup.isEmpty()) {
                buildOwnerEmail = target.property("build_owner_email")
            }
            println "testersGroup - ${testersGroup}"
            println "buildOwnerEmail - ${buildOwnerEmail}"
        }

        // Registers a new VersioningPlugin instance as the project extension named "versioning".
        target.extensions.create(VERSIONING, VersioningPlugin)
    }

    private void addAndPushTags(tag) {
        // The tag is created locally first so that the following push includes it.
        gitHelper.addTag(tag)
        gitHelper.pushTags("<username>", "<password>")
        println "tag ${tag} pushed"
    }
}
