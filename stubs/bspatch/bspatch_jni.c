/*
 * Stand-in for the native library "bspatch" that com.nearme.patchtool.Patch loads. Its JNI entry
 * takes "bspatch<TAB>old<TAB>new<TAB>patch", runs Debian's bspatch program (package bsdiff) with
 * those arguments and returns its exit status: 0 when the new file was written.
 */
#include <jni.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>

extern char **environ;

JNIEXPORT jint JNICALL Java_com_nearme_patchtool_Patch_JNImain(JNIEnv *env, jclass cls, jstring commandLine)
{
	const char *chars = (*env)->GetStringUTFChars(env, commandLine, NULL);
	char *line = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, commandLine, chars);

	char *argv[8];
	int argc = 0;
	char *save = NULL;
	for (char *arg = strtok_r(line, "\t", &save); arg != NULL && argc < 7; arg = strtok_r(NULL, "\t", &save)) {
		argv[argc++] = arg;
	}
	argv[argc] = NULL;

	int ret = -1;
	pid_t pid;
	int status;
	if (argc > 0 && posix_spawnp(&pid, argv[0], NULL, NULL, argv, environ) == 0
			&& waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
		ret = WEXITSTATUS(status);
	}
	free(line);
	return ret;
}
