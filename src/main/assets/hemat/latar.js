// Ekstensi hemat: berbicara dengan Selancar lewat port native "selancar".
// {kuki: id, domain} -> {kuki: id, daftar: [kuki domain itu]} (dibaca BerkasKuki.urai);
// {superHemat: true|false} -> gambar dan media diblokir selama menyala.
let superHemat = false;

const port = browser.runtime.connectNative("selancar");
port.onMessage.addListener(async (pesan) => {
  if ("superHemat" in pesan) superHemat = pesan.superHemat === true;
  if (pesan.kuki) {
    // getAll memberi name, value, domain, path, secure, httpOnly, expirationDate.
    const daftar = await browser.cookies.getAll({ domain: pesan.domain });
    port.postMessage({ kuki: pesan.kuki, daftar });
  }
});

browser.webRequest.onBeforeRequest.addListener(
  () => ({ cancel: superHemat }),
  { urls: ["<all_urls>"], types: ["image", "imageset", "media"] },
  ["blocking"]
);
