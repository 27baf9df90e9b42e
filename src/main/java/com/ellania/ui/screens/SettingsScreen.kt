package com.ellania.ui.screens
