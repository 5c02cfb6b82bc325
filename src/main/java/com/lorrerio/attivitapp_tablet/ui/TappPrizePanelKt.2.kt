package com.lorrerio.attivitapp_tablet.ui
