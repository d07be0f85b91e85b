/*
 * STAND-IN for the native library "sam": initialization, logging and version. Written from the
 * connector's calls; see README.md.
 */
#include <stdio.h>

#include "sam.h"

/* The stand-in's own version numbers. */
#define SAM_STAND_IN_MAJOR 0
#define SAM_STAND_IN_MINOR 1
#define SAM_STAND_IN_PATCH 0

/* LoggerSeverity values: NONE logs nothing, ERROR and on log failures, DEBUG logs every call. */
#define SEVERITY_NONE 0
#define SEVERITY_ERROR 1
#define SEVERITY_DEBUG 4

static FILE *logFile;
static int logSeverity = SEVERITY_NONE;

static void close_log(void)
{
    if (logFile != NULL && logFile != stderr) {
        fclose(logFile);
    }
    logFile = stderr;
}

int sam_done(const char *function, int status)
{
    if (logSeverity >= SEVERITY_DEBUG || (logSeverity >= SEVERITY_ERROR && status != SAM_OK)) {
        fprintf(logFile != NULL ? logFile : stderr, "sam: %s returned %d\n", function, status);
        fflush(logFile != NULL ? logFile : stderr);
    }
    return status;
}

SAM_API int samInit(void)
{
    close_log();
    logSeverity = SEVERITY_NONE;
    RETURN(SAM_OK);
}

SAM_API int samSetLogger(const char *fileName, int severity)
{
    FILE *file = stderr;
    if (fileName != NULL && (file = fopen(fileName, "a")) == NULL) {
        RETURN(SAM_FILE_IO);
    }
    close_log();
    logFile = file;
    logSeverity = severity;
    RETURN(SAM_OK);
}

SAM_API int samGetVersion(int *major, int *minor, int *patch)
{
    if (major == NULL || minor == NULL || patch == NULL) {
        RETURN(SAM_BAD_PARAMETER);
    }
    *major = SAM_STAND_IN_MAJOR;
    *minor = SAM_STAND_IN_MINOR;
    *patch = SAM_STAND_IN_PATCH;
    RETURN(SAM_OK);
}
