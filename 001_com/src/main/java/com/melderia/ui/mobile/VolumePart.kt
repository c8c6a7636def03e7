package com.melderia.ui.mobile

/** The parts of the volume row a tap can hit: the mute icon, the slider, or the label. */
enum class VolumePart { Mute, Slider, Label }
