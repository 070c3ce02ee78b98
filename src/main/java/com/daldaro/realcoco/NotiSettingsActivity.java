package com.daldaro.realcoco;

import androidx.appcompat.app.AppCompatActivity;

public class NotiSettingsActivity extends AppCompatActivity {
}
