package com.syteren.wallet.ui.screens.live
