// Stand-in back end for the app's Parse calls: the real Parse Server (npm "parse-server")
// on the private PostgreSQL cluster that stubs/start brings up. Started by stubs/start.
//   node index.js    (settings below; stubs/start sets PARSE_DATABASE_URI)
// No log files (else ./logs here): stdout goes to stubs/.run/parse.log. Read when the module loads.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';
const { ParseServer } = require('parse-server');

const port = 1337;

ParseServer.startApp({
  appId: 'fbstalkers',
  clientKey: 'fbstalkers-client-key',            // the app sends it as X-Parse-Client-Key
  masterKey: 'fbstalkers-master-key-stub-only',  // server side only, never in the app
  databaseURI: process.env.PARSE_DATABASE_URI ||
    'postgres://postgres@127.0.0.1:55432/fbstalkers_parse',
  serverURL: 'http://localhost:' + port + '/parse',
  mountPath: '/parse',
  port: port,
  host: '127.0.0.1',
  allowClientClassCreation: true,  // the app creates the Feedback class itself
  verifyServerUrl: false,          // the health check would only log noise on start
}).then(function () {
  console.log('parse stub listening on http://localhost:' + port + '/parse');
}).catch(function (e) {
  console.error('parse stub failed to start:', e);
  process.exit(1);
});
