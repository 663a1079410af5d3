/*
 * Wraps a JGit repository to tag the commit of the current branch, delete tags, push every tag to
 * the origin remote with a login and password, and map the current branch to a tester group name.
 * Tagging looks up the current ref among local and remote-tracking branches. Each push first
 * writes origin's URL (the system property versioning.origin.url, or the company server) into the
 * repository config. Credentials come from the caller, the console,
 * or a modal Swing dialog when there is no console.
 */
package ru.welvitix

import groovy.swing.SwingBuilder

import org.eclipse.jgit.api.Git
import org.eclipse.jgit.api.ListBranchCommand
import org.eclipse.jgit.api.errors.TransportException
import org.eclipse.jgit.lib.Ref
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider

class GitHelper {
    private final Repository repository
    private final Git git

    GitHelper(Repository repository) {
        this.repository = repository
        this.git = new Git(repository)
    }

    /**
     * Resolves the current branch ref, parses the commit it points at and creates the tag on that
     * commit rather than on HEAD directly.
     */
    void addTag(String tag) {
        Ref currBranch = getCurrBranch()

        RevWalk walk = new RevWalk(repository)
        RevCommit commit = walk.parseCommit(currBranch.getObjectId())
        walk.close()

        git.tag().setObjectId(commit).setName(tag).call()
    }

    /**
     * getFullBranch gives a full ref name such as refs/heads/x, which is matched against the names
     * of all branches, remote ones included.
     */
    private Ref getCurrBranch() {
        def currBranchName = repository.getFullBranch()
        List branches = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call()
        def currBranch = branches.find { Ref branch -> branch.name.equals(currBranchName) }
        // on a detached HEAD the full branch is a commit id
        if (currBranch == null) {
            // Falls back to matching the commit hex id, so the first branch pointing at that
            // commit wins; null if none does.
            currBranch = branches.find { Ref branch -> branch.objectId.name().equals(currBranchName) }
        }
        return currBranch
    }

    void pushTags() throws TransportException {
        // Turns off headless mode so the Swing dialog below can open.
        System.setProperty "java.awt.headless", "false"
        String login = ''
        String pass = ''
        // no console available: ask for the credentials in a dialog
        if (System.console() == null) {
            // The modal dialog blocks until OK calls dispose, so login and pass are filled in
            // before the check below runs.
            new SwingBuilder().edt {
                dialog(modal: true, title: 'Enter password', alwaysOnTop: true, resizable: false,
                        locationRelativeTo: null, pack: true, show: true) {
                    vbox {
                        label(text: "Please enter login:")
                        def input1 = passwordField()
                        label(text: "Please enter password:")
                        def input2 = passwordField()
                        button(defaultButton: true, text: 'OK', actionPerformed: {
                            login = new String(input1.password)
                            pass = new String(input2.password)
                            dispose()
                        })
                    }
                }
            }
        } else {
            login = new String(System.console().readPassword("Please enter login:"))
            pass = new String(System.console().readPassword("Please enter password:"))
        }
        // Closing the dialog without OK leaves both strings empty, so this throws.
        if (login.isEmpty() || pass.isEmpty()) {
            throw new IllegalArgumentException("login or pass must not be empty")
        }
        // Saves origin's URL to the repository config, so the change persists after the push.
        def config = git.getRepository().getConfig()
        config.setString("remote", "origin", "url", System.getProperty("versioning.origin.url", "https://git.corp.example/mobile-devs/android-client.git"))
        config.save()
        // setPushTags pushes all tags under refs/tags with the given credentials.
        git.push().setCredentialsProvider(
                new UsernamePasswordCredentialsProvider(login, pass)).setPushTags().call()
    }

    /**
     * Deletes the named tags from the local repository only.
     */
    void removeTag(def tag) {
        git.tagDelete().setTags(tag).call()
    }

    /**
     * Same push as the interactive variant, with credentials passed in by the caller.
     */
    void pushTags(String login, String pass) {
        if (login.isEmpty() || pass.isEmpty()) {
            throw new IllegalArgumentException("login or pass must not be empty")
        }
        def config = git.getRepository().getConfig()
        config.setString("remote", "origin", "url", System.getProperty("versioning.origin.url", "https://git.corp.example/mobile-devs/android-client.git"))
        config.save()
        git.push().setCredentialsProvider(
                new UsernamePasswordCredentialsProvider(login, pass)).setPushTags().call()
    }

    /**
     * Returns an empty string when no branch name is found or no rule in chooseTesterGroup
     * matches.
     */
    String getTestersGroup() {
        def testerGroup = ''
        String currBranchName = getCurrBranchName()
        if (!currBranchName.isEmpty()) {
            testerGroup = chooseTesterGroup(currBranchName)
        }
        return testerGroup
    }

    /**
     * Looks for a remote ref named exactly HEAD; with none, falls back to the repository's short
     * branch name.
     */
    private String getCurrBranchName() {
        List branches = git.branchList().setListMode(ListBranchCommand.ListMode.REMOTE).call()
        def headList = branches.findAll({ ref -> ref.name == 'HEAD' })
        def currBranchName = ''
        if (headList.isEmpty()) {
            currBranchName = git.repository.branch
        } else {
            def head = headList.get(0)
            branches.remove(head)
            // Picks the first remaining remote ref on HEAD's commit; with no match the name stays
            // empty.
            def currBranchList = branches.findAll({ ref -> ref.objectId.name == head.objectId.name })
            if (!currBranchList.isEmpty()) {
                currBranchName = currBranchList.get(0).name
            }
        }
        println "curr branch $currBranchName"
        return currBranchName
    }

    /**
     * Checks substrings in order and returns on the first match, so origin/develop_seamless_x
     * yields seamless-testers.
     */
    private String chooseTesterGroup(String branchName) {
        if (branchName.contains("develop_seamless")) {
            return "seamless-testers"
        }
        if (branchName.contains("dev_users_efficiency")) {
            return "efficiency-testers"
        }
        if (branchName.contains("cashbackDev")) {
            return "new-products-testers"
        }
        if (branchName.contains("developPlatform")) {
            return "platform-testers"
        }
        return ""
    }
}
