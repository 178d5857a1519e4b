#!/bin/bash
# Stands in for the parts of an Android device the app reaches by absolute path (run as root by
# .ci/run): the app's data folder /data/data/com.prinotor.bdayvideomaker/, where StartActivity
# copies the ffmpeg asset and CreateVideoService runs it, and /system/bin/chmod, which
# StartActivity runs on the copy.
set -euo pipefail
mkdir -p /data/data/com.prinotor.bdayvideomaker
if [ ! -e /system/bin/chmod ]; then
  mkdir -p /system/bin
  ln -s /bin/chmod /system/bin/chmod
fi
