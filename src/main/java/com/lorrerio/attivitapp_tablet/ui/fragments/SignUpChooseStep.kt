package com.lorrerio.attivitapp_tablet.ui.fragments

/** Sotto-fasi della scelta del metodo di registrazione. */
enum class SignUpChooseStep { CHOOSE, PHONE, EMAIL, LOADING }
