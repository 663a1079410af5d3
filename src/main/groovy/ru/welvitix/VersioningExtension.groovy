/*
 * Gradle task type holding a version code and version name.
 */
package ru.welvitix

import org.gradle.api.DefaultTask

class VersioningExtension extends DefaultTask {
    Integer versionCode = 1
    String versionName = "1.0.0"
}
