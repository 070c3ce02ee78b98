package com.daldaro.realcoco;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
}
