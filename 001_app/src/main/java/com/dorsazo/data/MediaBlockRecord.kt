package com.dorsazo.data

/** One media-server block as MediaBlockMonitor keeps it. */
typealias MediaBlockRecord = MediaBlockInfo.BlockRecord
