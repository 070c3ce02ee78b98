/* 개별 페이지용 스크립트 (app_script.php) */
(function(){ if (window.barsQ) barsQ('stub','Y'); document.documentElement.setAttribute('data-app-script','stub'); })();
