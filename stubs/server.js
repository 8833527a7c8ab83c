// Stand-in for the app's two servers, in one Node process:
// - its Parse backend: the real parse-server on the local PostgreSQL that start.sh runs, with
//   cloud.js standing in for the maker's cloud code and a push adapter that delivers nothing and
//   keeps what it is sent (read back as parse-server's _PushStatus with the master key);
// - its config server (ConfigService.checkConfig): it checks the signed token and answers the
//   mode and site URL of its own settings in config.json.
const crypto = require('crypto');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');
const config = require('./config.json');

const port = process.env.PORT || config.port;
const serverURL = `http://localhost:${port}/parse`;

// Delivers nothing; parse-server's _PushStatus keeps each push's payload, query and count.
const recordingPushAdapter = {
  getValidPushTypes: () => ['android', 'ios'],
  send(body, installations) {
    return Promise.resolve(installations.map((i) => ({
      transmitted: true,
      device: { deviceToken: i.deviceToken, deviceType: i.deviceType },
    })));
  },
};

// HS256 with the base64-decoded secret, as jjwt 0.7 signs; the token must not have expired.
function tokenIsValid(token) {
  const parts = String(token || '').split('.');
  if (parts.length !== 3) return false;
  try {
    const header = JSON.parse(Buffer.from(parts[0], 'base64url').toString());
    const claims = JSON.parse(Buffer.from(parts[1], 'base64url').toString());
    const expected = crypto.createHmac('sha256', Buffer.from(config.configServer.jwtSecret, 'base64'))
      .update(`${parts[0]}.${parts[1]}`).digest();
    const given = Buffer.from(parts[2], 'base64url');
    return header.alg === 'HS256' && given.length === expected.length
      && crypto.timingSafeEqual(given, expected)
      && typeof claims.exp === 'number' && claims.exp * 1000 > Date.now();
  } catch (e) {
    return false;
  }
}

async function main() {
  const parseServer = new ParseServer({
    appId: config.appId,
    clientKey: config.clientKey,
    masterKey: config.masterKey,
    databaseURI: config.databaseURI,
    serverURL,
    publicServerURL: serverURL,
    cloud: path.join(__dirname, 'cloud.js'),
    filesAdapter: new FSFilesAdapter(),
    push: { adapter: recordingPushAdapter },
    allowClientClassCreation: true,
    enforcePrivateUsers: false,
    fileUpload: { enableForAuthenticatedUser: true },
  });
  await parseServer.start();

  const app = express();
  app.use('/parse', parseServer.app);
  app.post('/api/v1/config', express.urlencoded({ extended: false }), (req, res) => {
    const settings = config.configServer;
    res.json({
      status: tokenIsValid(req.body.token) ? 0 : 1,
      premiumEnabled: settings.premiumEnabled,
      trialEnabled: settings.trialEnabled,
      siteUrl: settings.siteUrl,
    });
  });
  app.listen(port, () => console.log(`stand-ins listening on ${port}`));
}

main().catch((e) => {
  console.error(e);
  process.exit(1);
});
