#!/bin/bash
# Capacitor (npm), AARs (Maven Central): classes into target/classes, resources into
# target/res.apk, R classes into target/gen.
set -e
cd "$(dirname "$0")"
npm install --no-audit --no-fund -s
CAP=node_modules/@capacitor/android/capacitor/src/main
D=target/deps
rm -rf $D target/gen target/assets && mkdir -p $D target/classes target/gen target/assets
deps="androidx.activity:activity:1.9.2 androidx.annotation:annotation-jvm:1.8.1:jar
androidx.appcompat:appcompat:1.7.0 androidx.appcompat:appcompat-resources:1.7.0
androidx.arch.core:core-common:2.2.0:jar androidx.arch.core:core-runtime:2.2.0
androidx.collection:collection-jvm:1.4.2:jar androidx.concurrent:concurrent-futures:1.1.0:jar
androidx.coordinatorlayout:coordinatorlayout:1.2.0 androidx.core:core:1.15.0
androidx.cursoradapter:cursoradapter:1.0.0 androidx.customview:customview:1.0.0
androidx.drawerlayout:drawerlayout:1.0.0 androidx.emoji2:emoji2:1.3.0
androidx.emoji2:emoji2-views-helper:1.2.0 androidx.fragment:fragment:1.8.4
androidx.interpolator:interpolator:1.0.0 androidx.lifecycle:lifecycle-common:2.6.2:jar
androidx.lifecycle:lifecycle-livedata-core:2.6.1 androidx.lifecycle:lifecycle-runtime:2.6.2
androidx.lifecycle:lifecycle-viewmodel:2.6.1 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.6.1
androidx.loader:loader:1.0.0 androidx.savedstate:savedstate:1.2.1 androidx.startup:startup-runtime:1.1.1
androidx.tracing:tracing:1.2.0 androidx.vectordrawable:vectordrawable:1.1.0
androidx.vectordrawable:vectordrawable-animated:1.1.0 androidx.versionedparcelable:versionedparcelable:1.1.1
androidx.viewpager:viewpager:1.0.0 androidx.webkit:webkit:1.12.1 org.apache.cordova:framework:10.1.1
org.jetbrains.kotlin:kotlin-stdlib:1.8.22:jar androidx.test:monitor:1.8.0 com.tencent.mm.opensdk:wechat-sdk-android:6.8.18"
# One by one: their POMs name their AAR dependencies as jars.
for d in $deps; do IFS=: read g a v t <<< "$d"
  mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact=$g:$a:$v:${t:-aar} -DoutputDirectory=$D
done
res=() pkgs=com.getcapacitor.android
for f in $D/*.aar; do x=${f%.aar}; unzip -qo "$f" -d "$x"; done
for f in $D/*.jar $D/*/classes.jar; do unzip -qo "$f" -x 'META-INF/*' -d target/classes; done
for x in $D/*/res; do x=${x%/res}
  # Debian's aapt rejects <id name=...>; its API 29 framework lacks android:lStar.
  find "$x/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
  res+=(-S "$x/res"); pkgs+=:$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | cut -d'"' -f2)
done
cp -r src/main/assets/. $CAP/assets/. target/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $CAP/res "${res[@]}" --extra-packages $pkgs -A target/assets -J target/gen -F target/res.apk
rm target/gen/com/pridanor/od/R.java
sed -i "s/\( *public static final int ColorStateListItem_\)lStar\( = [0-9]*;\)/&\n\1android_lStar\2/" target/gen/androidx/core/R.java
