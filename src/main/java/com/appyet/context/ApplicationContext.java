package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.appyet.manager.ModuleManager;
import com.appyet.manager.Settings;
import com.appyet.manager.ThemeManager;
import com.appyet.view.NavigationBar;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.data.forum.ForumManager;
import app.core.data.forum.ForumState;
import app.service.ForumService;

/**
 * The application: holds the managers that the screens reach through it.
 */
public class ApplicationContext extends Application {
    public ModuleManager moduleManager;
    public ForumService forumClient;
    public ForumManager forumManager;
    public ThemeManager themeManager;
    public Settings settings;
    public ForumState forumState;
    /** MainActivity's navigation bar, set while it is created. */
    public NavigationBar navigationBar;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco without its native code: Java memory chunks, no native decoders.
        ImagePipelineConfig.Builder config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        config.experiment().setNativeCodeDisabled(true);
        Fresco.initialize(this, config.build(), null, false);

        moduleManager = new ModuleManager(this);
        forumClient = new ForumService();
        forumManager = new ForumManager(this, moduleManager, forumClient);
        themeManager = new ThemeManager(this);
        settings = new Settings(this);
        forumState = new ForumState();
    }

    public void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Screens start activities from here, outside any activity task. */
    @Override
    public void startActivity(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        super.startActivity(intent);
    }
}
