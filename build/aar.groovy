// Maven puts no AAR on a class path: unpack each one, use its classes.jar (and libs/*.jar) in its
// place, then compile the libraries' and the app's resources with aapt2 into R.java and resources.ap_.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import groovy.xml.XmlSlurper

def target = new File(project.build.directory)
def jar = new DefaultArtifactHandler('jar')
jar.addedToClasspath = true
def flats = []
def packages = []
def extra = []

def aapt2 = { List args ->
    def p = (['aapt2'] + args).execute()
    def err = new StringBuffer()
    p.consumeProcessErrorStream(err)
    p.inputStream.text
    if (p.waitFor() != 0) throw new IllegalStateException("aapt2 ${args[0]} failed: $err")
}
// framework-res.apk is API 29: leave out resources qualified for API 30 and up, and android:lStar.
def compileRes = { File res, String name ->
    def copy = new File(target, "aar-res/$name")
    copy.deleteDir()
    res.eachDir { dir ->
        def v = (dir.name =~ /-v(\d+)/)
        if (v.find() && v.group(1).toInteger() >= 30) return
        def out = new File(copy, dir.name)
        out.mkdirs()
        dir.eachFile { f ->
            def text = f.name.endsWith('.xml') ? f.getText('UTF-8').replaceAll(/<attr name="android:lStar"\s*\/>/, '') : null
            if (text != null) new File(out, f.name).setText(text, 'UTF-8') else new File(out, f.name).bytes = f.bytes
        }
    }
    def flata = new File(target, "aar-res/${name}.flata")
    aapt2(['compile', '--dir', copy.path, '-o', flata.path])
    flats << flata
}

project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aar/${a.groupId}.${a.artifactId}-${a.version}")
    if (!dir.exists()) new java.util.zip.ZipFile(a.file).withCloseable { zip ->
        zip.entries().findAll { !it.directory }.each { e ->
            def out = new File(dir, e.name)
            out.parentFile.mkdirs()
            zip.getInputStream(e).withCloseable { out.bytes = it.bytes }
        }
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jar
    new File(dir, 'libs').listFiles()?.each { lib ->
        def libArtifact = new DefaultArtifact(a.groupId, "${a.artifactId}-${lib.name}", a.versionRange, a.scope, 'jar', null, jar)
        libArtifact.file = lib
        extra << libArtifact
    }
    def res = new File(dir, 'res')
    if (res.list()) compileRes(res, "${a.groupId}.${a.artifactId}")
    def rtxt = new File(dir, 'R.txt')
    if (rtxt.exists() && rtxt.length() > 0) packages << new XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
}
project.artifacts.addAll(extra)

def appRes = new File(project.basedir, 'src/main/res')
compileRes(appRes, 'app')
def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def link = ['link', '-I', project.properties['android.jar'], '--manifest', "${project.basedir}/src/main/AndroidManifest.xml",
            '--java', gen.path, '--auto-add-overlay', '-o', "${target}/resources.ap_"]
if (packages) link += ['--extra-packages', packages.unique().join(':')]
flats.each { link += ['-R', it.path] }
aapt2(link)
project.addCompileSourceRoot(gen.path)

// Robolectric reads the binary resources from here.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${project.basedir}/src/main/AndroidManifest.xml
android_resource_apk=${target}/resources.ap_
android_merged_assets=${project.basedir}/src/main/assets
android_custom_package=com.telmelix.imok
"""
