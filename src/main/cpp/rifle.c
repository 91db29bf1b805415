/*
 * The native library rifle: handlers for the crash signals that write a dump file of a native
 * crash and hand it to NativeCollector's callback on the crashing thread.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <dirent.h>
#include <dlfcn.h>
#include <fcntl.h>
#include <signal.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/prctl.h>
#include <sys/syscall.h>
#include <time.h>
#include <unistd.h>
#include <unwind.h>

#define MAX_FRAMES 64
#define NAME_SIZE 256

static const int crash_signals[] = {SIGSEGV, SIGBUS, SIGFPE, SIGILL, SIGABRT};
#define SIGNAL_COUNT ((int) (sizeof(crash_signals) / sizeof(crash_signals[0])))

static struct sigaction old_actions[SIGNAL_COUNT];
static int installed;
static volatile sig_atomic_t handling;

static JavaVM *java_vm;
static jobject crash_callback;
static jmethodID on_crash;
static jclass descriptor_class;
static jmethodID descriptor_init;
static jclass thread_class;
static jmethodID current_thread;
static jmethodID get_name;

static char dump_dir[512];
static int consume_crash;
static int print_other_thread;

struct frames {
    uintptr_t pcs[MAX_FRAMES];
    int count;
};

static const char *signal_name(int sig) {
    switch (sig) {
        case SIGSEGV: return "SIGSEGV";
        case SIGBUS: return "SIGBUS";
        case SIGFPE: return "SIGFPE";
        case SIGILL: return "SIGILL";
        case SIGABRT: return "SIGABRT";
        default: return "UNKNOWN";
    }
}

static void write_line(int fd, const char *format, ...) {
    char line[1024];
    va_list args;
    va_start(args, format);
    int length = vsnprintf(line, sizeof(line), format, args);
    va_end(args);
    if (length > (int) sizeof(line) - 1) {
        length = sizeof(line) - 1;
    }
    if (length > 0 && write(fd, line, length) < 0) {
        return;
    }
}

static _Unwind_Reason_Code collect_frame(struct _Unwind_Context *context, void *arg) {
    struct frames *frames = arg;
    uintptr_t pc = _Unwind_GetIP(context);
    if (pc != 0) {
        frames->pcs[frames->count++] = pc;
    }
    return frames->count >= MAX_FRAMES ? _URC_END_OF_STACK : _URC_NO_REASON;
}

static void write_backtrace(int fd) {
    struct frames frames = {{0}, 0};
    _Unwind_Backtrace(collect_frame, &frames);
    for (int i = 0; i < frames.count; i++) {
        Dl_info dl;
        uintptr_t pc = frames.pcs[i];
        if (dladdr((void *) pc, &dl) != 0 && dl.dli_fname != NULL) {
            write_line(fd, "#%02d pc %016lx %s (%s+%lu)\n", i, (unsigned long) (pc - (uintptr_t) dl.dli_fbase),
                       dl.dli_fname, dl.dli_sname != NULL ? dl.dli_sname : "??",
                       (unsigned long) (dl.dli_saddr != NULL ? pc - (uintptr_t) dl.dli_saddr : 0));
        } else {
            write_line(fd, "#%02d pc %016lx\n", i, (unsigned long) pc);
        }
    }
}

static void read_thread_name(const char *tid, char *name, size_t size) {
    char path[64];
    snprintf(path, sizeof(path), "/proc/self/task/%s/comm", tid);
    name[0] = '\0';
    int fd = open(path, O_RDONLY);
    if (fd < 0) {
        return;
    }
    ssize_t length = read(fd, name, size - 1);
    close(fd);
    name[length > 0 ? length : 0] = '\0';
    char *newline = strchr(name, '\n');
    if (newline != NULL) {
        *newline = '\0';
    }
}

static void write_other_threads(int fd, pid_t crash_tid) {
    DIR *dir = opendir("/proc/self/task");
    if (dir == NULL) {
        return;
    }
    write_line(fd, "other threads:\n");
    struct dirent *entry;
    while ((entry = readdir(dir)) != NULL) {
        if (entry->d_name[0] == '.' || atoi(entry->d_name) == crash_tid) {
            continue;
        }
        char name[NAME_SIZE];
        read_thread_name(entry->d_name, name, sizeof(name));
        write_line(fd, "%s %s\n", entry->d_name, name);
    }
    closedir(dir);
}

/* The Java name of the calling thread; false when it can not be read. */
static int java_thread_name(JNIEnv *env, char *name, size_t size) {
    jobject thread = (*env)->CallStaticObjectMethod(env, thread_class, current_thread);
    jstring jname = thread == NULL ? NULL : (*env)->CallObjectMethod(env, thread, get_name);
    if ((*env)->ExceptionCheck(env) || jname == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    const char *chars = (*env)->GetStringUTFChars(env, jname, NULL);
    snprintf(name, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, jname, chars);
    (*env)->DeleteLocalRef(env, jname);
    (*env)->DeleteLocalRef(env, thread);
    return 1;
}

static void call_back(JNIEnv *env, const char *thread_name, pid_t tid, const char *path) {
    jstring jname = (*env)->NewStringUTF(env, thread_name);
    jstring jpath = (*env)->NewStringUTF(env, path);
    jobject descriptor = (*env)->NewObject(env, descriptor_class, descriptor_init, jname, (jlong) tid, jpath);
    if (descriptor != NULL) {
        (*env)->CallVoidMethod(env, crash_callback, on_crash, descriptor);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, descriptor);
    (*env)->DeleteLocalRef(env, jpath);
    (*env)->DeleteLocalRef(env, jname);
}

static void restore_handlers(void) {
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(crash_signals[i], &old_actions[i], NULL);
    }
}

static void crash_handler(int sig, siginfo_t *info, void *ucontext) {
    (void) ucontext;
    if (handling) {
        /* A fault inside this handler: the previous handlers take it. */
        restore_handlers();
        return;
    }
    handling = 1;
    pid_t tid = (pid_t) syscall(SYS_gettid);

    JNIEnv *env = NULL;
    int attached = 0;
    char name[NAME_SIZE] = "";
    if (java_vm != NULL && (*java_vm)->GetEnv(java_vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        env = NULL;
        attached = (*java_vm)->AttachCurrentThread(java_vm, (void **) &env, NULL) == JNI_OK;
    }
    if (env == NULL || attached || !java_thread_name(env, name, sizeof(name))) {
        prctl(PR_GET_NAME, name);
    }

    char path[sizeof(dump_dir) + 64];
    snprintf(path, sizeof(path), "%s/native_%ld_%d.dmp", dump_dir, (long) time(NULL), (int) tid);
    int fd = open(path, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (fd >= 0) {
        write_line(fd, "signal: %d (%s)\n", sig, signal_name(sig));
        write_line(fd, "code: %d\n", info->si_code);
        write_line(fd, "fault address: %p\n", info->si_addr);
        write_line(fd, "thread: %d %s\n", (int) tid, name);
        write_line(fd, "backtrace:\n");
        write_backtrace(fd);
        if (print_other_thread) {
            write_other_threads(fd, tid);
        }
        close(fd);
    }

    if (env != NULL && crash_callback != NULL && fd >= 0) {
        call_back(env, name, tid, path);
    }
    if (attached) {
        (*java_vm)->DetachCurrentThread(java_vm);
    }

    if (consume_crash) {
        /* A fault the kernel raised would fault again on return: end quietly instead. */
        if (info->si_code > 0) {
            _exit(1);
        }
        handling = 0;
        return;
    }
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        if (crash_signals[i] == sig) {
            sigaction(sig, &old_actions[i], NULL);
        }
    }
    syscall(SYS_tgkill, getpid(), tid, sig);
}

JNIEXPORT void JNICALL
Java_com_mm_rifle_NativeCollector_nativeInit(JNIEnv *env, jclass clazz, jstring dir, jobject callback,
                                             jboolean sigBlock, jboolean printOtherThread) {
    (void) clazz;
    (*env)->GetJavaVM(env, &java_vm);
    const char *chars = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(dump_dir, sizeof(dump_dir), "%s", chars);
    (*env)->ReleaseStringUTFChars(env, dir, chars);
    consume_crash = sigBlock;
    print_other_thread = printOtherThread;

    if (crash_callback != NULL) {
        (*env)->DeleteGlobalRef(env, crash_callback);
    }
    crash_callback = (*env)->NewGlobalRef(env, callback);
    jclass callback_class = (*env)->GetObjectClass(env, callback);
    on_crash = (*env)->GetMethodID(env, callback_class, "onCrash", "(Lcom/mm/rifle/NativeCrashDescriptor;)V");
    (*env)->DeleteLocalRef(env, callback_class);
    if (installed) {
        return;
    }

    jclass local = (*env)->FindClass(env, "com/mm/rifle/NativeCrashDescriptor");
    descriptor_class = (*env)->NewGlobalRef(env, local);
    descriptor_init = (*env)->GetMethodID(env, local, "<init>", "(Ljava/lang/String;JLjava/lang/String;)V");
    (*env)->DeleteLocalRef(env, local);
    local = (*env)->FindClass(env, "java/lang/Thread");
    thread_class = (*env)->NewGlobalRef(env, local);
    current_thread = (*env)->GetStaticMethodID(env, local, "currentThread", "()Ljava/lang/Thread;");
    get_name = (*env)->GetMethodID(env, local, "getName", "()Ljava/lang/String;");
    (*env)->DeleteLocalRef(env, local);

    struct sigaction action;
    memset(&action, 0, sizeof(action));
    sigemptyset(&action.sa_mask);
    /* SA_NODEFER: the runtime's own use of these signals goes on while the callback runs Java code. */
    action.sa_flags = SA_SIGINFO | SA_ONSTACK | SA_NODEFER;
    action.sa_sigaction = crash_handler;
    for (int i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(crash_signals[i], &action, &old_actions[i]);
    }
    installed = 1;
}

JNIEXPORT void JNICALL
Java_com_mm_rifle_NativeCollector_nativeCrash(JNIEnv *env, jclass clazz) {
    (void) env;
    (void) clazz;
    raise(SIGSEGV);
}
