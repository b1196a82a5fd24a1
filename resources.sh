#!/bin/sh
# Run by the build (pom.xml): puts the classes of each AAR that Maven copied to target/aars on the
# class path, and builds R.java and the resource table (target/resources.ap_, which Robolectric
# reads) with Debian's aapt.
set -e
t=target
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/classes $t/generated-sources/r
res= packages=
for aar in $t/aars/*.aar; do
	dir=$t/aar/$(basename $aar .aar)
	unzip -qo $aar -d $dir
	[ ! -f $dir/classes.jar ] || unzip -qo $dir/classes.jar -d $t/classes
	if [ -d $dir/res ]; then
		res="$res -S $dir/res"
		packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J $t/generated-sources/r -F $t/resources.ap_ --extra-packages ${packages#:}
