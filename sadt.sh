#!/bin/sh
# Starts the survey definition tool with one instrument configuration:
#   ./sadt.sh vista | vst | wfcam
# The configuration directory goes on the system class path; the Skycat catalogue configuration
# and, for WFCAM, the tile pattern file are named by system properties. USNO_DIR comes from the
# configuration's sadt.cfg unless given with -DUSNO_DIR in JAVA_OPTS. The classes are built with
# Maven on the first start.
cd "$(dirname "$0")" || exit 1
inst=${1:-vista}
if [ ! -f "cfg/$inst/sadt.cfg" ]; then
  echo "usage: $0 vista|vst|wfcam" >&2
  exit 1
fi
if [ ! -f target/classes/survey/app/SurveyDefinitionTool.class ] || [ ! -f target/classpath.txt ]; then
  mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime || exit 1
fi
opts=
[ -f "cfg/$inst/skycat.cfg" ] && opts="-Djsky.catalog.skycat.config=cfg/$inst/skycat.cfg"
[ "$inst" = wfcam ] && opts="-DPRIMITIVE_PATTERN=wfcam.pattern"
exec java -cp "cfg/$inst:target/classes:$(cat target/classpath.txt)" $JAVA_OPTS $opts survey.app.SurveyDefinitionTool
