// واجهة الصفحة: تنادي Android (Bridge) وتعرض ما يرجع عبر دوال midavo*.
function $(id) { return document.getElementById(id); }
function val(id) { return $(id).value; }
function show(id, text) { $(id).textContent = text; }
function pretty(json) { try { return JSON.stringify(JSON.parse(json), null, 1); } catch (e) { return json; } }

// ── الدرج ──
function openDrawer() { $('drawer').classList.add('open'); Android.drawerState(1); }
function closeDrawer() { $('drawer').classList.remove('open'); Android.drawerState(0); }

// ── التفعيل ──
function actRequest() {
  Android.actRequest('act1', val('actName'), val('actMobile'), val('actBar'), val('actOffice'), val('actDur'), '');
}
function actRefresh() { Android.actRefresh('act1'); }
function actSaveCred() {
  Android.actSaveCred(JSON.stringify({ name: val('actName'), mobile: val('actMobile'), bar: val('actBar'), office: val('actOffice') }));
}
function midavoActResult(id, json) { show('actOut', pretty(json)); }

// ── المستندات والصور ──
var lastImage = null, lastText = '';
function readFile(cb) {
  var f = $('docFile').files[0];
  if (!f) return;
  var r = new FileReader();
  r.onload = function () { cb(String(r.result).split(',')[1], f.name, f.type); };
  r.readAsDataURL(f);
}
function docText() { readFile(function (b64, name) { Android.docText('doc2', b64, name); }); }
function ocr() { if (lastImage) Android.ocrImage('ocr1', lastImage.b64, lastImage.mime); }
function saveText() {
  Android.save('نص.txt', 'text/plain', btoa(unescape(encodeURIComponent(lastText))));
}
function shareImg() { if (lastImage) Android.shareImage(lastImage.name || 'صورة.jpg', lastImage.mime, lastImage.b64); }
function docResult(json) {
  show('docOut', pretty(json));
  try { var o = JSON.parse(json); if (o.ok && o.text) lastText = o.text; } catch (e) {}
}
function midavoFileText(id, json) { docResult(json); }
function midavoDocResult(id, json) { docResult(json); }
function midavoOcrResult(id, json) { docResult(json); }
function midavoImageResult(id, json) {
  show('docOut', pretty(json).slice(0, 300));
  try {
    var o = JSON.parse(json);
    if (o.ok) { lastImage = o; $('img').src = 'data:' + o.mime + ';base64,' + o.b64; }
  } catch (e) {}
}

// ── الإعدادات ──
function showPerms() {
  show('permOut', 'الإشعارات: ' + Android.notificationsAllowed() + '\nالبطارية: ' + Android.batteryOk()
    + '\nالمنبهات الدقيقة: ' + Android.exactAlarmsOk());
}

// ── التذكيرات: [{id, at, title, body}] ──
var reminders = [];
function addReminder() {
  var at = new Date(val('remAt')).getTime();
  if (!at) return;
  reminders.push({ id: reminders.length + 1, at: at, title: val('remTitle'), body: val('remBody') });
  show('remOut', pretty(JSON.stringify(reminders)));
}
function sendReminders() {
  var muted = JSON.parse(Android.mutedKeys());
  var list = reminders.filter(function (r) { return muted.indexOf(String(r.id)) < 0; });
  Android.scheduleReminders(JSON.stringify(list));
  show('remOut', 'المجدولة: ' + Android.remindersRegistered());
}
function showMissed() {
  var m = Android.remindersMissed();
  show('remOut', m ? 'فائتة:\n' + m.split('\n').map(function (l) {
    var p = l.split('|'); return p.length < 2 ? '' : p[0] + ' — ' + new Date(+p[1]).toLocaleString();
  }).join('\n') : 'لا فائتة');
  Android.remindersMissedClear();
}
function showMuted() { show('remOut', 'المكتومة: ' + Android.mutedKeys()); }

// ── الشريط ──
function showBar() { show('barOut', 'الشريط: ' + Android.barOn() + '\nالخدمة: ' + Android.serviceOn()); }

// ── المساعد ──
function aiContext() {
  return JSON.stringify(val('aiCtx').split(',').filter(function (t) { return t.trim(); })
    .map(function (t) { return { title: t.trim() }; }));
}
function aiStream() { show('aiOut', ''); Android.aiAskStream('ai1', val('aiQ'), aiContext()); }
function midavoAiStream(id, json) {
  // الأحداث: {"t":"status","v":...} ثم {"t":"chunk","v":نص}
  try { var o = JSON.parse(json); $('aiOut').textContent += o.t === 'chunk' ? o.v : '(' + o.v + ')\n'; }
  catch (e) { $('aiOut').textContent += json; }
}
function midavoAiResult(id, json) { show('aiOut', pretty(json)); }
