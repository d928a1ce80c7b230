#!/usr/bin/env bash
# Makes the placeholder video of the Tellalin campaign (res/raw/tellalin_campaign_video.mp4):
# five seconds of plain orange, 160x90, H.264 baseline, no sound. Needs ffmpeg.
set -euo pipefail
cd "$(dirname "$0")/.."
ffmpeg -y -loglevel error -f lavfi -i color=c=orange:s=160x90:d=5:r=5 \
  -c:v libx264 -profile:v baseline -pix_fmt yuv420p -movflags +faststart \
  src/main/res/raw/tellalin_campaign_video.mp4
