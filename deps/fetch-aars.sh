#!/usr/bin/env bash
# Fetches the Android libraries that are published only as AARs and unzips each one's classes.jar
# into deps/jars/, where pom.xml takes them as system-scoped jars (Maven puts no AAR on a class path).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p jars
AARS="io.coil-kt:coil:2.7.0 io.coil-kt:coil-base:2.7.0 androidx.recyclerview:recyclerview:1.3.2
androidx.core:core:1.13.1 androidx.core:core-ktx:1.13.1 androidx.lifecycle:lifecycle-runtime:2.7.0
androidx.customview:customview:1.0.0 androidx.customview:customview-poolingcontainer:1.0.0
androidx.arch.core:core-runtime:2.2.0 androidx.annotation:annotation-experimental:1.4.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.exifinterface:exifinterface:1.3.7
androidx.appcompat:appcompat-resources:1.6.1 androidx.vectordrawable:vectordrawable:1.1.0
androidx.vectordrawable:vectordrawable-animated:1.1.0 androidx.interpolator:interpolator:1.0.0
androidx.profileinstaller:profileinstaller:1.3.1 androidx.startup:startup-runtime:1.1.1 androidx.tracing:tracing:1.0.0
androidx.test:monitor:1.8.0"
REPO="${M2_REPO:-$HOME/.m2/repository}"
for coord in $AARS; do
  IFS=: read -r g a v <<<"$coord"
  out="jars/$g--$a--$v.jar"
  [ -s "$out" ] && continue
  aar="$REPO/${g//.//}/$a/$v/$a-$v.aar"
  [ -s "$aar" ] || mvn -q dependency:get -Dartifact="$g:$a:$v:aar" -Dtransitive=false
  unzip -p "$aar" classes.jar > "$out"
done
