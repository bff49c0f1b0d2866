// Run by gmavenplus-plugin at generate-sources (see pom.xml). Does what the Android Gradle plugin
// would, as far as this build needs it:
//  1. resolves the libraries named in the pom's android.libraries / android.testLibraries with
//     Maven's own resolver, reading each POM (plain Maven cannot: androidx POMs name AAR-only
//     dependencies without <type>aar</type>). The highest requested version wins, as in Gradle;
//     dependencyManagement and Maven's own dependencies pin; aligned groups share one version;
//  2. unpacks their classes (an AAR's classes.jar and libs/*.jar) into target/classes, the
//     test-only ones into target/test-classes, so that kotlinc, javac and Surefire all see them;
//  3. runs Debian's aapt over src/main/res and the AARs' res: R classes for the libraries that
//     use their own R, and target/resources.ap_ for Robolectric;
//  4. writes com/android/tools/test_config.properties, where Robolectric finds manifest and apk.
// Fails the build on any library that is not served.

import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.apache.maven.artifact.versioning.ComparableVersion

def props = project.properties
File base = project.basedir
File target = new File(project.build.directory)
File classes = new File(project.build.outputDirectory)
File testClasses = new File(project.build.testOutputDirectory)
File work = new File(target, 'android')
File rDir = new File(target, 'generated-sources/r')
def system = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def version = { String v -> new ComparableVersion(v) }
def newer = { String a, String b -> version(a) > version(b) }

// ---- 1. Resolve -------------------------------------------------------------------------------
def parse = { String text -> (text ?: '').trim().split(/\s+/).findAll().collect { it.split(':') as List } }
def mainRoots = parse(props['android.libraries'])
def testRoots = parse(props['android.testLibraries'])
// A range or a pinned "[1.2]" counts as its lower bound.
def plain = { String v -> v?.replaceAll(/^[\[(]([^,\])]*).*$/, '$1') }

Map<String, String> pins = [:]
project.dependencyManagement?.dependencies?.each { pins["$it.groupId:$it.artifactId".toString()] = it.version }
project.artifacts.each { pins["$it.groupId:$it.artifactId".toString()] = it.baseVersion }
// Jars that Maven already puts on the class path stay Maven's: neither walked nor unpacked
// (its test-scoped ones only for the tests).
def mavenJars = { List scopes -> project.artifacts.findAll { it.type == 'jar' && it.scope in scopes }
        .collect { "$it.groupId:$it.artifactId".toString() } as Set }
Set<String> mavenMain = mavenJars(['compile', 'provided'])
Set<String> mavenAll = mavenJars(['compile', 'provided', 'runtime', 'test'])
// JetBrains' multiplatform Compose and lifecycle: on Android, Gradle's module metadata maps them to
// the androidx artifacts already in the graph; their POMs name desktop ones (skiko) instead.
def skipped = { String ga -> ga ==~ /org\.jetbrains\.(compose\..*|androidx\..*|skiko):.*/ }

Map<String, Map> descriptors = [:]
def describe = { String ga, String v ->
    descriptors.computeIfAbsent("$ga:$v".toString()) {
        def (g, a) = ga.split(':')
        def pom = new DefaultArtifact(g, a, 'pom', v)
        File pomFile
        try {
            pomFile = system.resolveArtifact(repoSession, new ArtifactRequest(pom, repos, null)).artifact.file
        } catch (Exception e) {
            throw new IllegalStateException("Not served: $ga:$v (${e.message})")
        }
        def packaging = (pomFile.text =~ /<packaging>\s*([^<\s]+)\s*<\/packaging>/).with { it.find() ? it.group(1) : 'jar' }
        def result = system.readArtifactDescriptor(repoSession, new ArtifactDescriptorRequest(pom, repos, null))
        def deps = result.dependencies.findAll { !it.optional && it.scope in ['compile', 'runtime', ''] }
                .collect { ["$it.artifact.groupId:$it.artifact.artifactId".toString(), plain(it.artifact.version)] }
        [packaging: packaging, deps: deps]
    }
}

// Groups published in lock step: Gradle aligns them through module metadata constraints.
def alignKey = { String ga ->
    def g = ga.split(':')[0]
    if (g ==~ /androidx\.(compose\.(ui|foundation|runtime|animation)|lifecycle|room|work|camera|navigation)/) return g
    if (ga.startsWith('org.jetbrains.kotlinx:kotlinx-coroutines-')) return 'coroutines'
    null
}

Map<String, String> chosen = [:]
boolean changed = false
def want = { String ga, String v ->
    String pinned = pins[ga]
    String next = pinned ?: v
    if (chosen[ga] == null || (!pinned && newer(next, chosen[ga]))) { chosen[ga] = next; changed = true }
}
def walk = { List roots, Set<String> maven ->
    Set<String> seen = new LinkedHashSet<>()
    def queue = new ArrayDeque<String>(roots.collect { "${it[0]}:${it[1]}".toString() })
    while (queue) {
        String ga = queue.poll()
        if (ga in maven || skipped(ga) || !seen.add(ga)) continue
        describe(ga, chosen[ga]).deps.each { dga, dv -> want(dga, dv); queue << dga }
    }
    seen
}

(mainRoots + testRoots).each { want("${it[0]}:${it[1]}".toString(), it[2]) }
Set<String> mainSet, allSet
while (true) {
    changed = false
    mainSet = walk(mainRoots, mavenMain)
    allSet = mainSet + walk(mainRoots + testRoots, mavenAll)
    allSet.groupBy(alignKey).findAll { it.key }.each { key, gas ->
        String top = gas.collect { chosen[it] }.max { version(it) }
        gas.each { if (!pins[it] && chosen[it] != top) { chosen[it] = top; changed = true } }
    }
    if (!changed) break
}

def libraries = allSet.findAll { describe(it, chosen[it]).packaging != 'pom' }.collect { ga ->
    def (g, a) = ga.split(':')
    String ext = describe(ga, chosen[ga]).packaging == 'aar' ? 'aar' : 'jar'
    [ga: ga, version: chosen[ga], ext: ext, test: !(ga in mainSet), artifact: new DefaultArtifact(g, a, ext, chosen[ga])]
}
try {
    system.resolveArtifacts(repoSession, libraries.collect { new ArtifactRequest(it.artifact, repos, null) })
            .eachWithIndex { r, i -> libraries[i].file = r.artifact.file }
} catch (Exception e) {
    throw new IllegalStateException("Android libraries not served: ${e.message}")
}
log.info("Android libraries: ${libraries.count { !it.test }} main, ${libraries.count { it.test }} test-only, " +
        "${libraries.count { it.ext == 'aar' }} of them AARs")

// ---- 2. Unpack classes (skipped when the set is unchanged since the last build) ----------------
def unpack = { InputStream input, File dest ->
    def zin = new ZipInputStream(input)
    for (def e = zin.nextEntry; e != null; e = zin.nextEntry) {
        String name = e.name
        // module-info would turn target/classes into a named module for javac.
        if (e.directory || name ==~ /META-INF\/(MANIFEST\.MF|.*\.(SF|RSA|DSA))/ || name.startsWith('META-INF/versions/')
                || name == 'module-info.class') continue
        File out = new File(dest, name)
        out.parentFile.mkdirs()
        // Service files of several libraries are merged, as a packager would.
        if (name.startsWith('META-INF/services/') && out.exists()) { out.append('\n'); out.append(zin.readAllBytes()) }
        else out.bytes = zin.readAllBytes()
    }
}
File stamp = new File(work, 'libraries.txt')
String signature = libraries.collect { "$it.ga:$it.version:$it.ext${it.test ? ':test' : ''}" }.sort().join('\n')
boolean fresh = !stamp.exists() || stamp.text != signature || !new File(classes, 'androidx').exists()
libraries.each { lib ->
    File dest = lib.test ? testClasses : classes
    if (lib.ext == 'jar') {
        // Kotlin multiplatform root jars hold metadata only; their -jvm/-android jars hold the classes.
        lib.hasClasses = new ZipFile(lib.file).withCloseable { z -> z.entries().any { it.name.endsWith('.class') } }
        if (fresh && lib.hasClasses) lib.file.withInputStream { unpack(it, dest) }
        return
    }
    File res = new File(work, "res/${lib.ga.replace(':', '_')}")
    new ZipFile(lib.file).withCloseable { z ->
        lib.pkg = (z.getInputStream(z.getEntry('AndroidManifest.xml')).text =~ /package="([^"]+)"/).with { it.find() ? it.group(1) : null }
        z.entries().toList().each { e ->
            if (e.directory) return
            if (fresh && (e.name == 'classes.jar' || e.name ==~ /libs\/[^\/]+\.jar/)) unpack(z.getInputStream(e), dest)
            if (fresh && e.name.startsWith('res/')) {
                File out = new File(res, e.name.substring(4))
                out.parentFile.mkdirs()
                if (e.name.endsWith('.xml')) {
                    // aapt 10 knows neither the short <id name=""/> form nor API 31's android:lStar.
                    out.text = z.getInputStream(e).getText('UTF-8')
                            .replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                            .replaceAll(/<attr\s+name="android:lStar"\s*\/>/, '')
                            .replaceAll(/\s+android:lStar="[^"]*"/, '')
                } else {
                    out.bytes = z.getInputStream(e).bytes
                }
            }
        }
        // Libraries whose classes reference their own R need R classes of their package.
        String rRef = lib.pkg?.replace('.', '/') + '/R$'
        lib.usesR = z.getEntry('classes.jar') && new ZipInputStream(z.getInputStream(z.getEntry('classes.jar'))).withCloseable { zin ->
            boolean found = false
            for (def e = zin.nextEntry; e != null && !found; e = zin.nextEntry) {
                if (e.name.endsWith('.class')) found = new String(zin.readAllBytes(), 'ISO-8859-1').contains(rRef)
            }
            found
        }
    }
    lib.res = res.directory ? res : null
}
work.mkdirs()
stamp.text = signature

// ---- 3. aapt: R classes and the resources package ----------------------------------------------
File apk = new File(target, 'resources.ap_')
File manifest = new File(base, 'src/main/AndroidManifest.xml')
def extraPackages = libraries.findAll { it.usesR && it.pkg }.collect { it.pkg }.unique().sort()
rDir.deleteDir()
rDir.mkdirs()
def cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-m', '-J', rDir.path,
           '-M', manifest.path, '-I', props['android.framework'], '-F', apk.path,
           '--min-sdk-version', props['android.minSdk'], '--target-sdk-version', props['android.targetSdk'],
           '--extra-packages', extraPackages.join(':'), '-S', new File(base, 'src/main/res').path]
libraries.findAll { it.res }.each { cmd += ['-S', it.res.path] }
File assets = new File(base, 'src/main/assets')
if (assets.directory) cmd += ['-A', assets.path]
def proc = cmd.execute()
def out = new StringBuilder()
proc.consumeProcessOutput(out, out)
if (proc.waitFor() != 0) throw new IllegalStateException("aapt failed:\n$out")
// The app's own R is committed in src/main/java, with the ids that public.xml pins.
new File(rDir, 'ru/talnetix/camera/R.java').delete()
// core's code reads ColorStateListItem_android_lStar, whose attribute aapt 10 lacks: alias it.
rDir.eachFileRecurse { f ->
    if (f.name != 'R.java') return
    String text = f.text
    def m = text =~ /public static final int ColorStateListItem_lStar=(\d+);/
    if (m.find() && !text.contains('ColorStateListItem_android_lStar=')) {
        f.text = text.replace(m.group(0), m.group(0) + "\n    public static final int ColorStateListItem_android_lStar=${m.group(1)};")
    }
}
project.addCompileSourceRoot(rDir.path)
log.info("aapt: ${apk.name} and R classes for ${extraPackages.size()} library packages")

// ---- 4. Robolectric's test config; a clean slate for javac's Dagger pass -------------------------
File config = new File(testClasses, 'com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_custom_package=ru.talnetix.camera
"""
// The second javac pass compiles only stale sources: drop its outputs so Dagger always runs anew.
new File(target, 'generated-sources/dagger').deleteDir()
new File(classes, 'ru/talnetix/camera').listFiles()?.findAll {
    it.name ==~ /(TalnetixCameraApplication_HiltComponents|Hilt_TalnetixCameraApplication)(\$.*)?\.class/
}?.each { it.delete() }
