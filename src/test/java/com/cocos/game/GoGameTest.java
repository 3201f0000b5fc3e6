/*
 * Drives the Go engine through AppActivity's static script entry points and reads the results from
 * log lines that AppHost collects by tag. The first test checks that start-up copies the engine
 * config into the cache directory, and copies it again when a later start finds the copy shorter.
 * The second plays a 3x3 game and then fills the board, checking the moves reported to the script,
 * the scores, the captures and the board state.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class GoGameTest {

    @Test
    public void engineConfigIsCopiedOnceAndAShortCopyRewritten() throws Exception {
        AppActivity activity = AppHost.start().get();
        File model = new File(activity.getCacheDir(), "model.txt");
        AppHost.await("KataGo", "started with config " + model.getPath());
        // The size of the full copy is kept so the second start can be checked against it.
        long size = model.length();
        assertTrue(size > 10);
        // Five bytes replace the copy. The next start must log the original size again, which
        // shows the file was rewritten rather than kept.
        Files.write(model.toPath(), "short".getBytes());
        AppHost.start();
        AppHost.await("KataGo", "started with config " + model.getPath() + " (" + size + " bytes");
    }

    @Test
    public void gameOfMovesEngineMovesAndScore() throws Exception {
        AppHost.start();
        AppActivity.js_initkatago(3, 1, 1, 0);
        AppActivity.js_moveToByColor(1, 0, 0, 0, 11);
        AppActivity.js_moveToByColor(0, 0, 0, 0, 12);
        AppActivity.js_moveToByColor(0, 3, 1, 0, 13);
        AppActivity.js_getBastMove(0);
        AppActivity.js_endAndScoreGameNow();
        assertEquals("score black 1 white 1", AppHost.await("KataGo", "score "));
        AppHost.await("CocosScript", "onGetBastMoveCall: 1");
        String moves = AppHost.script().toString();
        // Each callback echoes the call's five arguments, in order, after a leading field. The
        // trailing 11, 12 and 13 tell the three calls apart.
        assertTrue(moves, moves.contains("onMakemoveCall: 0,1,0,0,0,11, onMakemoveCall: 1,0,0,0,0,12, "
                + "onMakemoveCall: 1,0,3,1,0,13"));
        assertTrue(AppHost.logs("KataGo").contains("new game 3x3 level 1"));

        // Eight engine moves alternate colours 0 and 1 through i % 2.
        for (int i = 0; i < 8; i++) {
            AppActivity.js_getBastMove(i % 2);
        }
        AppActivity.js_endAndScoreGameNow();
        assertEquals("score black 4 white 5", AppHost.await("KataGo", "score black 4"));
        // Waits until an engine-move answer reports -1 once the board has filled.
        AppHost.await("CocosScript", "onGetBastMoveCall: -1");
        assertEquals(1, AppActivity.js_getNumCaptures(1));
        assertEquals(0, AppActivity.js_getBoard(0, 0));
    }
}
