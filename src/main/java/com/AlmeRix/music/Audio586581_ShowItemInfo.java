package com.AlmeRix.music;

    final class Audio586581$18
        implements Runnable
    {

        final Audio586581 this$0;
        final AudioItem val$item;

        Audio586581$18(Audio586581 audio, AudioItem item)
        {
            this$0 = audio;
            val$item = item;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            Audio586581.clearTrackState(this$0);
            Audio586581.resetTrackInfoView(this$0);
            this$0.trackInfoTitle = val$item.title;
            // Without metadata, only the title and description carry item data; every other field
            // is blanked.
            this$0.trackInfoArtist = this$0.trackInfoAlbum = this$0.trackInfoYear = this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            this$0.showingTrackInfo = true;
            // Dialog 2 is prepared from the fields set above.
            this$0.showDialog(2);
        }
    }
