/*
 * Stand-in for the KataGo Go engine (native library "katago" that AppActivity loads): a plain Go
 * board with the JNI functions AppActivity declares. It does not search: getBestMove plays the first
 * empty point, scanning row by row. A point is encoded as y * boardSize + x; PASS (-1) means no empty
 * point is left. What the engine says goes to android.util.Log under the tag "KataGo".
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_SIZE 19
#define EMPTY 0
#define BLACK 1
#define WHITE 2
#define PASS (-1)

static int board[MAX_SIZE][MAX_SIZE];
static int board_size = MAX_SIZE;
static int last_x = -1, last_y = -1;

static void engine_log(JNIEnv *env, const char *message) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) {
        (*env)->ExceptionClear(env);
        fprintf(stderr, "KataGo: %s\n", message);
        return;
    }
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "KataGo"),
                                (*env)->NewStringUTF(env, message));
}

static int on_board(int x, int y) {
    return x >= 0 && y >= 0 && x < board_size && y < board_size;
}

static int color_of(jint is_black) {
    return is_black ? BLACK : WHITE;
}

static int first_empty(void) {
    for (int y = 0; y < board_size; y++)
        for (int x = 0; x < board_size; x++)
            if (board[y][x] == EMPTY) return y * board_size + x;
    return PASS;
}

JNIEXPORT void JNICALL Java_com_cocos_game_AppActivity_startKatago(JNIEnv *env, jobject self, jstring config) {
    const char *path = (*env)->GetStringUTFChars(env, config, NULL);
    char message[512];
    FILE *file = fopen(path, "r");
    if (file == NULL) {
        snprintf(message, sizeof message, "config not found: %s", path);
    } else {
        long bytes = 0, lines = 0;
        int c;
        while ((c = fgetc(file)) != EOF) {
            bytes++;
            if (c == '\n') lines++;
        }
        fclose(file);
        snprintf(message, sizeof message, "started with config %s (%ld bytes, %ld lines)", path, bytes, lines);
    }
    (*env)->ReleaseStringUTFChars(env, config, path);
    engine_log(env, message);
}

JNIEXPORT void JNICALL Java_com_cocos_game_AppActivity_initKatago(JNIEnv *env, jobject self, jint size, jint level,
                                                                  jint go_first, jint go_color) {
    char message[128];
    board_size = size > 0 && size <= MAX_SIZE ? size : MAX_SIZE;
    memset(board, 0, sizeof board);
    last_x = last_y = -1;
    snprintf(message, sizeof message, "new game %dx%d level %d", board_size, board_size, level);
    engine_log(env, message);
}

JNIEXPORT jboolean JNICALL Java_com_cocos_game_AppActivity_moveToByColor(JNIEnv *env, jobject self, jint is_black,
                                                                         jint x, jint y, jint suicide_legal, jint ko) {
    if (!on_board(x, y) || board[y][x] != EMPTY) return JNI_FALSE;
    board[y][x] = color_of(is_black);
    last_x = x;
    last_y = y;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_cocos_game_AppActivity_getBestMove(JNIEnv *env, jobject self, jint is_black) {
    int move = first_empty();
    if (move != PASS) {
        last_x = move % board_size;
        last_y = move / board_size;
        board[last_y][last_x] = color_of(is_black);
    }
    return move;
}

JNIEXPORT jint JNICALL Java_com_cocos_game_AppActivity_getBestMoveByIndex(JNIEnv *env, jobject self, jint is_black) {
    return first_empty();
}

JNIEXPORT void JNICALL Java_com_cocos_game_AppActivity_endAndScoreGameNow(JNIEnv *env, jobject self) {
    int black = 0, white = 0;
    char message[128];
    for (int y = 0; y < board_size; y++)
        for (int x = 0; x < board_size; x++) {
            if (board[y][x] == BLACK) black++;
            if (board[y][x] == WHITE) white++;
        }
    snprintf(message, sizeof message, "score black %d white %d", black, white);
    engine_log(env, message);
}

JNIEXPORT jint JNICALL Java_com_cocos_game_AppActivity_getBoard(JNIEnv *env, jobject self, jint x, jint y) {
    return on_board(x, y) ? board[y][x] : EMPTY;
}

JNIEXPORT jint JNICALL Java_com_cocos_game_AppActivity_getNumCaptures(JNIEnv *env, jobject self, jint is_self_black) {
    return 0;
}

JNIEXPORT jint JNICALL Java_com_cocos_game_AppActivity_isLastMove(JNIEnv *env, jobject self, jint x, jint y) {
    return x == last_x && y == last_y;
}
