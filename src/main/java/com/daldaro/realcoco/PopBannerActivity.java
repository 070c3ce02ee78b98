package com.daldaro.realcoco;

import androidx.appcompat.app.AppCompatActivity;

public class PopBannerActivity extends AppCompatActivity {
}
