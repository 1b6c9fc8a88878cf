package com.velvonor.player.media
