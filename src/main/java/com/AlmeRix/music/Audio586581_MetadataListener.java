package com.AlmeRix.music;

    final class Audio586581$17
        implements TrackInfoTask.Listener
    {

        final Audio586581 this$0;
        final AudioItem val$item;

        Audio586581$17(Audio586581 audio, AudioItem item)
        {
            this$0 = audio;
            val$item = item;
        }

        @Override
        public final void onReady(TrackMetadata metadata)
        {
            // Dismisses dialog 3 before the fields are reset.
            this$0.removeDialog(3);
            Audio586581.clearTrackState(this$0);
            this$0.trackInfoTitle = val$item.title;
            // Null metadata blanks these fields, so views never show values left over from an
            // earlier track.
            if (metadata != null)
            {
                this$0.trackInfoArtist = metadata.artist;
                this$0.trackInfoAlbum = metadata.album;
                this$0.trackInfoYear = metadata.year;
            } else
            {
                this$0.trackInfoArtist = "";
                this$0.trackInfoAlbum = "";
                this$0.trackInfoYear = "";
            }
            this$0.trackInfoShoutcast = "";
            this$0.trackInfoDescription = val$item.description;
            // Dialog 2 opens last and is prepared from the fields set above, so it shows the new
            // values.
            this$0.showingTrackInfo = true;
            Audio586581.resetTrackInfoView(this$0);
            this$0.showDialog(2);
        }
    }
