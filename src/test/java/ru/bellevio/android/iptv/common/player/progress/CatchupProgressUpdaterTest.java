package ru.bellevio.android.iptv.common.player.progress;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.epg.ProgramInfo;
import epg.core.data.model.Program;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CatchupProgressUpdaterTest {

    @Test
    public void placeholderProgrammeIsTheNoTitleOne() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CatchupProgressUpdater.isNoTitleProgram(context, ProgramInfo.createPlaceholder(context)));
        assertFalse(CatchupProgressUpdater.isNoTitleProgram(context, new Program(0, 1000, "News", 1)));
    }
}
