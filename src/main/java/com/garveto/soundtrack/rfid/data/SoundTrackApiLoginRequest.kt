package com.garveto.soundtrack.rfid.data
